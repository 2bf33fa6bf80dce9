package com.fenlenia.dgj.util;

/**
 * 格式校验
 */
public class RegexUtil {

	/** 11位手机号 */
	public static boolean isMobileNumber(String mobiles) {
		return mobiles != null && mobiles.matches("^1[3-9]\\d{9}$");
	}
}
