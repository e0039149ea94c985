/*
 * Holds the photo the form is working on as a Uri and turns it into a file in the app's external
 * pictures folder, either by copying the bytes or by decoding and rescaling to a JPEG. Each
 * conversion makes a new timestamped file, remembers it as the current file and repoints the Uri
 * at it, so later steps read the app's copy.
 */
package cn.brarano.assistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The photo being added to the store form: its section name, its Uri, and the app's own copies of
 * it under the pictures folder, which clear() removes once the store is posted.
 */
public class Photo {
    private Context context;
    private String photoName = null;
    private Uri photoURI = null;
    /**
     * The file most recently made by newFile; fileURI reuses it.
     */
    private File file = null;

    public Photo(Context context) {
        this.context = context;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public String getPhotoName() {
        return photoName;
    }

    public void setPhotoURI(Uri photoURI) {
        this.photoURI = photoURI;
    }

    public Uri getPhotoURI() {
        return photoURI;
    }

    private File dir() {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    private File newFile() {
        dir().mkdirs();
        // nanoTime keeps the names distinct between calls.
        file = new File(dir(), "tmp_" + System.nanoTime() + ".jpg");
        return file;
    }

    //将当前图片缩放为 w x h 的 JPEG，Uri 指向新文件
    public void compressImage(int w, int h) {
        try {
            InputStream in = context.getContentResolver().openInputStream(photoURI);
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            String path = newFile().getAbsolutePath();
            // Scales to exactly w by h without keeping the aspect ratio, so a 400 by 200 image
            // scaled to 300 by 300 is squeezed horizontally and stretched vertically.
            saveBmp(path, Bitmap.createScaledBitmap(bmp, w, h, true));
            photoURI = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveBmp(String path, Bitmap bitmap) {
        try {
            File target = new File(path);
            target.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(target);
            // JPEG at quality 90; the parent folders are made first, so a path into a missing
            // folder still works.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //把 Uri 处的图片复制到应用文件中，Uri 指向该文件
    public void copyFile() {
        try {
            InputStream in = context.getContentResolver().openInputStream(photoURI);
            OutputStream out = new FileOutputStream(newFile());
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            out.close();
            photoURI = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Uri fileURI() {
        // Gives the current file's Uri, or makes a new file path when none exists yet; the file
        // itself is not created here.
        return Uri.fromFile(file != null ? file : newFile());
    }

    //删除应用的临时图片
    public void clear() {
        // Deletes every file in the pictures folder, not only the tmp_ ones; listFiles returns
        // null when the folder is unavailable.
        File[] list = dir().listFiles();
        if (list == null) return;
        for (File f : list) {
            f.delete();
        }
    }
}
