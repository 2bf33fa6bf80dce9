package com.fenlenia.dgj.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 描述： 用SharePreference操作轻量数据库方法
 * 
 */
public class DBhelper {

	private static SharedPreferences sp;
	private static final String P_NAME = "artanddesign";
	private static Context context;

	public DBhelper(Context context) {
		DBhelper.context = context;
	}

	public static void setInfo(String key, String value) {
		sp = context.getSharedPreferences(P_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit().putString(key, value);
		e.commit();
	}

	public static String getString(String key) {
		sp = context.getSharedPreferences(P_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	public static void setInfo(String key, int value) {
		sp = context.getSharedPreferences(P_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit().putInt(key, value);
		e.commit();
	}

	public static int getint(String key) {
		sp = context.getSharedPreferences(P_NAME, Context.MODE_PRIVATE);
		return sp.getInt(key, 0);
	}

	public static void setInfo(String key, long value) {
		sp = context.getSharedPreferences(P_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit().putLong(key, value);
		e.commit();
	}

	public static long getLong(String key) {
		sp = context.getSharedPreferences(P_NAME, Context.MODE_PRIVATE);
		return sp.getLong(key, 0);
	}

	public static void setInfo(String key, boolean value) {
		sp = context.getSharedPreferences(P_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit().putBoolean(key, value);
		e.commit();
	}

	public static boolean getBoolean(String key) {
		sp = context.getSharedPreferences(P_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(key, false);
	}

	public static void setInfo(String key, float value) {
		sp = context.getSharedPreferences(P_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit().putFloat(key, value);
		e.commit();
	}

	public static float getFloat(String key) {
		sp = context.getSharedPreferences(P_NAME, Context.MODE_PRIVATE);
		float f = sp.getFloat(key, 0);
		return f;
	}

}
