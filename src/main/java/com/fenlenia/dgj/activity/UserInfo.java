package com.fenlenia.dgj.activity;

import android.app.Activity;

import com.fenlenia.dgj.entity.PhotoImage;

public class UserInfo extends Activity {
	/** 相册（AlbumsActivity）选中的图片，打开相册前置为null */
	public static PhotoImage photoImage;
}
