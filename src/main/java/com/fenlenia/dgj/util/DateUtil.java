package com.fenlenia.dgj.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/** 当前时间 yyyy-MM-dd HH:mm:ss */
	public static String getDate1() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** 当前时间 yyyy-MM-dd HH:mm:ss */
	public static String getCurDateStr() {
		return getDate1();
	}
}
