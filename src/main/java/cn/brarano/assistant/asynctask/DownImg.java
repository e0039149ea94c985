/*
 * Loads a bitmap for one ImageView in the background, from the cache file named by the tag if that
 * file exists, and from the URL argument otherwise. On the UI thread the image is applied only
 * when the view's tag still equals this task's tag. A new result is saved to the cache either way,
 * and the view's tag is cleared so AdapterList may start a new task for it. setTag must be called
 * before execute, because the tag forms the cache path and the comparisons.
 */
package cn.brarano.assistant.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import cn.brarano.assistant.Photo;
import cn.brarano.assistant.R;
import cn.brarano.assistant.common.Utils;
import cn.brarano.assistant.helper.NetHelper;

import java.io.File;

public class DownImg extends AsyncTask<String, Integer, Bitmap>
{
	private Context context;
	private String  url = null, src = null;
	private String  tag = null;
	private ImageView imgView;
	
	public DownImg(Context context, ImageView imgView) {
		this.context = context;
		this.imgView = imgView;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setSrc(String src){
		this.src = src;
	}

	@Override
	protected void onPreExecute() {
		return;
	}

	@Override
	protected  Bitmap doInBackground(String... args){
	    Bitmap bmp = null;

		String cache = Utils.CachePath(context) + tag;
		File file = new File(cache);
		if(file.exists()){
			Uri uri = Uri.fromFile(file);
			// 从uri获取bitmap
			try {
				bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			// The URL argument is read only on a cache miss, so a cached icon never touches the
			// network.
			url = args[0];
			bmp = NetHelper.img(url);
		}

		return bmp;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		return;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);

		Photo photo = new Photo(context);
		String imgTag = (String) imgView.getTag();

		// The view is touched only if its tag still matches, so a recycled view does not get
		// another row's image.
		if(result != null && tag.equals(imgTag)){
			// src is an extra save path set through setSrc; it is written only when the view is
			// still waiting for this image.
			if(src != null){
				photo.saveBmp(src, result);
			}

			imgView.setImageBitmap(result);
		}else if(tag.equals(imgTag)){
			imgView.setImageResource(R.drawable.empty);
		}

		// The cache is written even when the view was reused by another row, so a later bind for
		// this URL can load the file.
		if(result != null) {
			String cache = Utils.CachePath(context) + tag;
			File file = new File(cache);
			if(!file.exists()) {
				photo.saveBmp(cache, result);
			}
		}

		if(tag.equals(imgTag)) imgView.setTag(null);
	}
}
