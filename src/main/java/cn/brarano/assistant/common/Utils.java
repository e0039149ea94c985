/*
 * Small static helpers for random numbers, MD5 hex digests, zero padding and the cache path.
 */
package cn.brarano.assistant.common;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class Utils {

	//min 到 max 之间的随机整数（含两端）
	public static int random(int min, int max) {
		// For example, random(1, 6) adds nextInt(6), which is 0 to 5, to 1; a max below min
		// throws.
		return min + new Random().nextInt(max - min + 1);
	}

	//字符串的 MD5 十六进制摘要
	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking makes a byte such as -1 print as "ff", always two digits per byte.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	//左侧补 "0" 至指定长度
	public static String padding(String text, int length) {
		// For example, ("7", 3) gives "007"; text already at or past the length is returned
		// unchanged.
		StringBuilder out = new StringBuilder(text);
		while (out.length() < length) {
			out.insert(0, "0");
		}
		return out.toString();
	}

	//应用缓存目录，以 "/" 结尾
	public static String CachePath(Context context) {
		return context.getCacheDir().getAbsolutePath() + "/";
	}
}
