/*
 * Contact data access: the constructor sets up the shared DemoDBManager singleton with a context,
 * and saving hands the whole contact list to that singleton, so a UserDao must be constructed
 * before it saves.
 */
package com.fenlenia.dgj.util;

import java.util.List;

import android.content.Context;

import com.fenlenia.dgj.ui.User_huanxin;

/**
 * 操作环信联系人的dao
 */
public class UserDao {
	public static final String TABLE_NAME = "uers";
	public static final String COLUMN_NAME_ID = "username";
	public static final String COLUMN_NAME_NICK = "nick";
	public static final String COLUMN_NAME_AVATAR = "avatar";

	public UserDao(Context context) {
		DemoDBManager.getInstance().onInit(context);
	}

	/**
	 * 保存好友list
	 */
	public void saveContactList(List<User_huanxin> contactList) {
		DemoDBManager.getInstance().saveContactList(contactList);
	}
}
