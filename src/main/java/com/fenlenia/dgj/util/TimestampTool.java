package com.fenlenia.dgj.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期比较，日期格式为不补零的 yyyy-M-d
 */
public class TimestampTool {

	private static final String FORMAT = "yyyy-M-d";

	/** 今天 */
	public static String getCurrentDate() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	private static int compare(String date1, String date2) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(FORMAT);
			return format.parse(date1).compareTo(format.parse(date2));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** date2在date1之后时返回true */
	public static boolean compareTwoDays(String date1, String date2) {
		return compare(date1, date2) < 0;
	}

	/** date2在date1之前时返回true */
	public static boolean compareTwoDays2(String date1, String date2) {
		return compare(date1, date2) > 0;
	}
}
