package com.fenlenia.dgj.util;

import com.fenlenia.dgj.manager.XmppConnectionManager;

/**
 * 字符串工具
 */
public class StringUtil {

	/** 空串或null */
	public static boolean empty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** 半角转全角，使中英文混排的文字对齐 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
			} else if (c[i] > 65280 && c[i] < 65375) {
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	/** 用户名对应的JID */
	public static String getJidByName(String name) {
		return name + "@" + XmppConnectionManager.getInstance().getConnection().getServiceName();
	}
}
