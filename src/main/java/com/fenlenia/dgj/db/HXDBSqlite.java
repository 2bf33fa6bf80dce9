/*
 * SQLiteOpenHelper that creates a single users table with two text columns when the database is
 * first created. The file name and version come from the caller.
 */
package com.fenlenia.dgj.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * HXDBhelper的数据库：表users(usertitle, messge)
 */
public class HXDBSqlite extends SQLiteOpenHelper {

	public HXDBSqlite(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS makes the statement harmless when the table is already there.
		db.execSQL("CREATE TABLE IF NOT EXISTS users (usertitle TEXT, messge TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
