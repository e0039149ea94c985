/*
 * Stand-in for the photo picker library (me.iwf.photopicker), which no registry serves: the
 * builder that the app calls. start opens PhotoPickerActivity with the chosen options.
 */
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;

public class PhotoPicker {
    static final String EXTRA_CAMERA = "camera", EXTRA_CROP_X = "cropX", EXTRA_CROP_Y = "cropY";

    private boolean camera = false;
    private boolean crop = false;
    private int cropX = 1, cropY = 1;

    public static PhotoPicker builder() {
        return new PhotoPicker();
    }

    public PhotoPicker setOpenCamera(boolean camera) {
        this.camera = camera;
        return this;
    }

    public PhotoPicker setCrop(boolean crop) {
        this.crop = crop;
        return this;
    }

    public PhotoPicker setCropXY(int x, int y) {
        cropX = x;
        cropY = y;
        return this;
    }

    /** The picker has no screen of its own to colour. */
    public PhotoPicker setCropColors(int toolbarColor, int statusBarColor) {
        return this;
    }

    /** One photo is picked at a time. */
    public PhotoPicker setPhotoCount(int count) {
        return this;
    }

    /** No preview is shown. */
    public PhotoPicker setPreviewEnabled(boolean preview) {
        return this;
    }

    public void start(Activity activity) {
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra(EXTRA_CAMERA, camera);
        intent.putExtra(EXTRA_CROP_X, crop ? cropX : 0);
        intent.putExtra(EXTRA_CROP_Y, crop ? cropY : 0);
        activity.startActivity(intent);
    }
}
