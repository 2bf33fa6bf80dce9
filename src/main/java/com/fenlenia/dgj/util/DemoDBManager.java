package com.fenlenia.dgj.util;

import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenlenia.dgj.ui.User_huanxin;

/**
 * 环信联系人与好友请求的本地数据库
 */
public class DemoDBManager {
	private static final String DB_NAME = "hx_contacts.db";
	private static DemoDBManager dbMgr = new DemoDBManager();
	private SQLiteOpenHelper dbHelper;

	public static synchronized DemoDBManager getInstance() {
		return dbMgr;
	}

	public synchronized void onInit(Context context) {
		if (dbHelper == null) {
			dbHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE " + UserDao.TABLE_NAME + " (" + UserDao.COLUMN_NAME_ID + " TEXT PRIMARY KEY, "
							+ UserDao.COLUMN_NAME_NICK + " TEXT, " + UserDao.COLUMN_NAME_AVATAR + " TEXT)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
	}

	/**
	 * 保存好友list
	 */
	public synchronized void saveContactList(List<User_huanxin> contactList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(UserDao.TABLE_NAME, null, null);
		for (User_huanxin user : contactList) {
			ContentValues values = new ContentValues();
			values.put(UserDao.COLUMN_NAME_ID, user.getUsername());
			values.put(UserDao.COLUMN_NAME_NICK, user.getNick());
			values.put(UserDao.COLUMN_NAME_AVATAR, user.getAvatar());
			db.replace(UserDao.TABLE_NAME, null, values);
		}
	}
}
