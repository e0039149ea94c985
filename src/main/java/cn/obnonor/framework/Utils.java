/*
 * Formats the current time with a 24-hour clock, for the list's updated-at text.
 */
package cn.obnonor.framework;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	//当前时间文本，用于列表的“更新于”
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}
}
