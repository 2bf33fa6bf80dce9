package com.fenlenia.dgj.util;

import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片工具
 */
public class ImageUtil {

	/** 以省内存的方式读取本地资源图片 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/** 是否为可加载的图片地址 */
	public static boolean checkImageURL(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}
}
