package cn.brarano.assistant;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * The photo source popup over the form: take a photo or pick one. It shows as soon as it is made.
 */
public class PopupPic extends PopupWindow {

    public PopupPic(Activity context, View.OnClickListener listener) {
        super(View.inflate(context, R.layout.popup_pic, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        getContentView().findViewById(R.id.pop_take_photo).setOnClickListener(listener);
        getContentView().findViewById(R.id.pop_pick_photo).setOnClickListener(listener);
        // Making the popup shows it, anchored to the bottom of the activity's window.
        showAtLocation(context.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
