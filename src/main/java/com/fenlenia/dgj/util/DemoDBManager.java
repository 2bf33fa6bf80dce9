package com.fenlenia.dgj.util;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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
					db.execSQL("CREATE TABLE " + InviteMessgeDao.TABLE_NAME + " (" + InviteMessgeDao.COLUMN_NAME_ID
							+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + InviteMessgeDao.COLUMN_NAME_FROM + " TEXT, "
							+ InviteMessgeDao.COLUMN_USER_NAME + " TEXT, " + InviteMessgeDao.COLUMN_NICK_NAME + " TEXT, "
							+ InviteMessgeDao.COLUMN_NAME_AVATAR + " TEXT, " + InviteMessgeDao.COLUMN_NAME_REASON + " TEXT, "
							+ InviteMessgeDao.COLUMN_NAME_GROUP_ID + " TEXT, " + InviteMessgeDao.COLUMN_NAME_GROUP_Name + " TEXT, "
							+ InviteMessgeDao.COLUMN_SIGN + " TEXT, " + InviteMessgeDao.COLUMN_SEX + " INTEGER, "
							+ InviteMessgeDao.COLUMN_NAME_TIME + " INTEGER, " + InviteMessgeDao.COLUMN_NAME_STATUS + " INTEGER)");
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

	/**
	 * 保存一条好友申请，返回其id
	 */
	public synchronized Integer saveMessage(InviteMessage message) {
		ContentValues values = new ContentValues();
		values.put(InviteMessgeDao.COLUMN_NAME_FROM, message.getFrom());
		values.put(InviteMessgeDao.COLUMN_USER_NAME, message.getUserid());
		values.put(InviteMessgeDao.COLUMN_NICK_NAME, message.getNickname());
		values.put(InviteMessgeDao.COLUMN_NAME_AVATAR, message.getAvatar());
		values.put(InviteMessgeDao.COLUMN_NAME_REASON, message.getReason());
		values.put(InviteMessgeDao.COLUMN_NAME_GROUP_ID, message.getGroupId());
		values.put(InviteMessgeDao.COLUMN_NAME_GROUP_Name, message.getGroupName());
		values.put(InviteMessgeDao.COLUMN_SIGN, message.getSign());
		values.put(InviteMessgeDao.COLUMN_SEX, message.getSex());
		values.put(InviteMessgeDao.COLUMN_NAME_TIME, message.getTime());
		values.put(InviteMessgeDao.COLUMN_NAME_STATUS, message.getStatus().ordinal());
		int id = (int) dbHelper.getWritableDatabase().insert(InviteMessgeDao.TABLE_NAME, null, values);
		message.setId(id);
		return id;
	}

	public synchronized void updateMessage(int msgId, ContentValues values) {
		dbHelper.getWritableDatabase().update(InviteMessgeDao.TABLE_NAME, values,
				InviteMessgeDao.COLUMN_NAME_ID + " = ?", new String[] { String.valueOf(msgId) });
	}

	/**
	 * 全部好友申请，新的在前
	 */
	public synchronized List<InviteMessage> getMessagesList() {
		return queryMessages(null, null);
	}

	public synchronized List<InviteMessage> getMessages(String userid) {
		return queryMessages(InviteMessgeDao.COLUMN_USER_NAME + " = ?", new String[] { userid });
	}

	public synchronized void deleteMessage(String from) {
		dbHelper.getWritableDatabase().delete(InviteMessgeDao.TABLE_NAME, InviteMessgeDao.COLUMN_NAME_FROM + " = ?",
				new String[] { from });
	}

	private List<InviteMessage> queryMessages(String selection, String[] args) {
		List<InviteMessage> msgs = new ArrayList<InviteMessage>();
		Cursor cursor = dbHelper.getReadableDatabase().query(InviteMessgeDao.TABLE_NAME, null, selection, args, null,
				null, InviteMessgeDao.COLUMN_NAME_ID + " DESC");
		while (cursor.moveToNext()) {
			InviteMessage msg = new InviteMessage();
			msg.setId(cursor.getInt(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NAME_ID)));
			msg.setFrom(cursor.getString(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NAME_FROM)));
			msg.setUserid(cursor.getString(cursor.getColumnIndex(InviteMessgeDao.COLUMN_USER_NAME)));
			msg.setNickname(cursor.getString(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NICK_NAME)));
			msg.setAvatar(cursor.getString(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NAME_AVATAR)));
			msg.setReason(cursor.getString(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NAME_REASON)));
			msg.setGroupId(cursor.getString(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NAME_GROUP_ID)));
			msg.setGroupName(cursor.getString(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NAME_GROUP_Name)));
			msg.setSign(cursor.getString(cursor.getColumnIndex(InviteMessgeDao.COLUMN_SIGN)));
			msg.setSex(cursor.getInt(cursor.getColumnIndex(InviteMessgeDao.COLUMN_SEX)));
			msg.setTime(cursor.getLong(cursor.getColumnIndex(InviteMessgeDao.COLUMN_NAME_TIME)));
			msg.setStatus(InviteMessage.InviteMesageStatus.values()[cursor.getInt(cursor
					.getColumnIndex(InviteMessgeDao.COLUMN_NAME_STATUS))]);
			msgs.add(msg);
		}
		cursor.close();
		return msgs;
	}
}
