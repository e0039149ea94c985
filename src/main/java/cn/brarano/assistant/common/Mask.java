/*
 * Lays an inflated overlay over the activity's frame container, at least as tall as the display,
 * which callers can show, label or hide.
 */
package cn.brarano.assistant.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brarano.assistant.R;

public class Mask {
	
	private RelativeLayout tip;
	
	@SuppressLint("NewApi")
	public Mask(Activity context) {
		
		tip = (RelativeLayout) View.inflate(context, R.layout.inc_mask, null);
		// The activity's layout must hold a FrameLayout with this id, or adding the overlay fails.
		FrameLayout layout = (FrameLayout) context.findViewById(R.id.layout_frame);
		layout.addView(tip);
    	DisplayMetrics metric = new DisplayMetrics();  
    	context.getWindowManager().getDefaultDisplay().getMetrics(metric);  
	    // Uses the display's pixel height so the overlay covers the screen even over short
	    // content.
	    tip.setMinimumHeight(metric.heightPixels);
	}
	
	public void show() {
		tip.setVisibility(View.VISIBLE);
	}
	
	public void text(String text) {
		TextView mask_text = (TextView) tip.findViewById(R.id.mask_text);
		mask_text.setText(text);
	}
	
	public void hide() {
		// INVISIBLE keeps the overlay in the frame's layout.
		tip.setVisibility(View.INVISIBLE);
	}
}
