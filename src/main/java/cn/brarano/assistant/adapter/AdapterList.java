/*
 * Extends SimpleAdapter over the list that StoreList owns. The parent class binds the title, info
 * and data text, and this class adds what it cannot bind. It starts a DownImg task for the row
 * icon, keyed by the MD5 of the icon URL, and shows a check mark for approved rows. It also stores
 * the review state on the holder and the position on the row, for StoreList's handlers.
 */
package cn.brarano.assistant.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import cn.brarano.assistant.R;
import cn.brarano.assistant.asynctask.DownImg;
import cn.brarano.assistant.common.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterList extends SimpleAdapter {
    private Activity context;
    private List<Map<String, Object>> listData;

    /**
     * Holds only the most recently started download; earlier tasks run on without a reference
     * here.
     */
    DownImg asyncImg;

    public AdapterList(Activity context, List<Map<String, Object>> data,
                    int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);

        this.context = context;
        this.listData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View view = super.getView(position, convertView, parent);

        Map<String, Object> itemData = listData.get(position);

        ImageView img = (ImageView)view.findViewById(R.id.icon);
        String src = (String) itemData.get("icon");
        // The placeholder is set first so that a reused row does not keep showing the previous
        // row's icon while its own icon loads.
        img.setImageResource(R.drawable.empty);
        // A null, empty or literal "null" icon value means no download, and the row keeps the
        // placeholder.
        if(src != null && !src.equals("") && !src.equals("null")){
            // A tag equal to this icon's means its download is already running for this ImageView,
            // so no second task is started; DownImg clears the tag when it finishes.
            if(!Utils.MD5(src).equals(img.getTag())) {
                String tag = Utils.MD5(src);
                img.setTag(tag);

                asyncImg = new DownImg(context, img);
                // The task gets the same MD5 tag as the ImageView; DownImg also uses it as the
                // cache file name, so the same URL always maps to the same file.
                asyncImg.setTag(tag);
                asyncImg.execute(src);
            }
        }

        ImageView checked = (ImageView) view.findViewById(R.id.checked);
        checked.setVisibility(View.GONE);
        String data = (String) itemData.get("data");
        // If the JSON fails to parse or has no integer state, state stays 0, so the row shows no
        // check mark and can still be edited and deleted.
        int  state = 0;
        try {
            JSONObject obj = new JSONObject(data);
            state = obj.getInt("state");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(state == 1){
            checked.setVisibility(View.VISIBLE);
        }

        RelativeLayout holder = (RelativeLayout) view.findViewById(R.id.holder);
        holder.setTag(state);

        view.setTag(position);
        // Resets any scroll offset a reused row view kept from its last use, so each row is shown
        // from its start.
        view.scrollTo(0,0);

        return view;
    }
}
