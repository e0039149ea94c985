/*
 * An ArrayAdapter over StructKV that keeps the platform's spinner layouts but replaces each row's
 * text with the item's text, so getSelectedItem still returns the StructKV with its value.
 */
package cn.brarano.assistant.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.brarano.assistant.generic.StructKV;

import java.util.List;

/**
 * Spinner adapter over StructKV items: shows each item's text and hands back the StructKV itself.
 */
public class AdapterKV extends ArrayAdapter<StructKV> {

    public AdapterKV(Context context, List<StructKV> data) {
        super(context, android.R.layout.simple_spinner_item, data);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base view is filled from toString, which StructKV doesn't override, so the text is
        // set again here; the same holds for the drop-down rows below.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getText());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getText());
        return view;
    }
}
