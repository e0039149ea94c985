/*
 * Stand-in for the photo picker library (me.iwf.photopicker), which no registry serves. Asks the
 * system for a photo (camera capture or gallery pick), crops it to the requested aspect, writes it
 * to a file of the app, posts a MessageEvent with its Uri on EventBus's default bus and finishes.
 * Nothing is posted when the user backs out.
 */
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoPickerActivity extends Activity {
    private static final int REQUEST_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Intent ask;
        if (getIntent().getBooleanExtra(PhotoPicker.EXTRA_CAMERA, false)) {
            ask = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            ask = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        startActivityForResult(ask, REQUEST_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null) {
            try {
                Bitmap bmp;
                if (data.getData() != null) {
                    InputStream in = getContentResolver().openInputStream(data.getData());
                    bmp = BitmapFactory.decodeStream(in);
                    in.close();
                } else {
                    // A camera capture without an output file returns its picture in "data".
                    bmp = (Bitmap) data.getExtras().get("data");
                }
                if (bmp != null) {
                    EventBus.getDefault().post(new MessageEvent(save(crop(bmp))));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    //居中裁剪为 cropX:cropY
    private Bitmap crop(Bitmap bmp) {
        int x = getIntent().getIntExtra(PhotoPicker.EXTRA_CROP_X, 0);
        int y = getIntent().getIntExtra(PhotoPicker.EXTRA_CROP_Y, 0);
        if (x <= 0 || y <= 0) return bmp;
        int w = bmp.getWidth(), h = bmp.getHeight();
        int cw = Math.min(w, h * x / y), ch = Math.min(h, w * y / x);
        return Bitmap.createBitmap(bmp, (w - cw) / 2, (h - ch) / 2, cw, ch);
    }

    private Uri save(Bitmap bmp) throws IOException {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, "picked_" + System.nanoTime() + ".jpg");
        OutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return Uri.fromFile(file);
    }
}
