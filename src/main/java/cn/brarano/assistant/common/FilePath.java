/*
 * Resolves a Uri to a file-system path: a file Uri gives its path directly, and any other Uri is
 * looked up in the media store's DATA column.
 */
package cn.brarano.assistant.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FilePath {

	//取得 file 或 content Uri 对应的文件路径
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		// The result is null when the query returns no cursor or no rows.
		return path;
	}
}
