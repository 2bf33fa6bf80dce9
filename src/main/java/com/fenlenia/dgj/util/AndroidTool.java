package com.fenlenia.dgj.util;

/**
 * 防止按钮连续点击
 */
public class AndroidTool {

	private static long lastClickTime;

	/** 距上次点击不足500毫秒时返回true */
	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		if (time - lastClickTime < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
