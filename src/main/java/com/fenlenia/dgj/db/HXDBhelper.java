package com.fenlenia.dgj.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class HXDBhelper {

	public static final String TAG = "HXDBhelper";

	private static String DB_NAME = "weibo.db";
	private static int DB_VERSION = 1;

	private HXDBSqlite dbsqlite;
	private SQLiteDatabase db;

	public HXDBhelper(Context context) {
		dbsqlite = new HXDBSqlite(context, DB_NAME, null, DB_VERSION);
		db = dbsqlite.getWritableDatabase();
	}

	public void Close() {
		db.close();
		dbsqlite.close();
	}
	/**
	 * 按标题查询保存的内容
	 */
	public String getusermessge(String title) {
		String result = "";
		Cursor cursor = db.rawQuery("select * from users", null);
		while (cursor.moveToNext()) {

			String usertitle = cursor.getString(cursor.getColumnIndex("usertitle"));
			if (usertitle != null && usertitle.equals(title)) {
				result = cursor.getString(cursor.getColumnIndex("messge"));
			}
		}
		 return result;
	}
	/**
	 * 按标题保存内容
	 */
	public void saveMessage(String title, String messge) {
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("usertitle", title);
			values.put("messge", messge);
			db.insert("users", null, values);
		}
	}

	public int getuser(String title) {
		int count = 0;
		Cursor cursor = db.rawQuery("select * from users", null);
		while (cursor.moveToNext()) {

			String usertitle = cursor.getString(cursor.getColumnIndex("usertitle"));
			if (usertitle != null) {
				try {
					if (usertitle.equals(title)) {
						count++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		return count ;
	}

	public void deleteMessage(String title) {
		if (db.isOpen()) {
			
			db.delete("users", "usertitle=?", new String[] { title });
		}
	}
}
