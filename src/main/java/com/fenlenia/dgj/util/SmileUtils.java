package com.fenlenia.dgj.util;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.fenlenia.dgj.activity.R;

/**
 * 聊天表情：文字中的表情代码显示为表情图片
 */
public class SmileUtils {
	public static final String ee_11 = "[ee_11]";

	/**
	 * 把text中的表情代码换成图片
	 */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
		String s = text.toString();
		for (int at = s.indexOf(ee_11); at >= 0; at = s.indexOf(ee_11, at + ee_11.length())) {
			spannable.setSpan(new ImageSpan(context, R.drawable.ee_11), at, at + ee_11.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
