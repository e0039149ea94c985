/*
 * Maps small indexes to Android permission names and asks for them in one request; the answer
 * arrives with the given request code in the activity's permission callback.
 */
package cn.brarano.assistant;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;

/**
 * Asks for the app's runtime permissions by their index in the list below.
 */
public class Permission {
    /**
     * Callers pass positions in this array, e.g. 0 for coarse location and 5 for camera, so
     * reordering changes their requests; an index past 5 throws.
     */
    private static final String[] list = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };

    private Activity activity;

    public Permission(Activity activity) {
        this.activity = activity;
    }

    public void request(int requestCode, int... indexes) {
        String[] permissions = new String[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            permissions[i] = list[indexes[i]];
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
