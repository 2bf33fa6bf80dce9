/*
 * Stores and reads friend-request messages through the DemoDBManager singleton. The constructor
 * initialises that manager with a Context, and every other method passes its arguments to the
 * manager and returns the manager's result unchanged. The public constants name the table and its
 * columns, so callers that build ContentValues for updateMessage, or read rows, use the same keys
 * as the store.
 */
package com.fenlenia.dgj.util;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

/**
 * 操作环信好友请求的dao
 *
 */
public class InviteMessgeDao {
    /**
     * These column names are shared keys, so renaming one changes which column a caller's
     * ContentValues entry targets.
     */
    public static final String TABLE_NAME = "new_friends_msgs";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_FROM = "username";
    public static final String COLUMN_NAME_UID = "uid";
    public static final String COLUMN_NAME_STATUS = "status";
    public static final String COLUMN_NAME_GROUP_ID = "groupid";
    public static final String COLUMN_NAME_GROUP_Name = "groupname";
    public static final String COLUMN_NAME_AVATAR = "avatar";
    public static final String COLUMN_USER_NAME = "userid";
    public static final String COLUMN_REAL_NAME = "realname";
    public static final String COLUMN_NICK_NAME = "nickname";
    public static final String COLUMN_SEX = "sex";
    public static final String COLUMN_SIGN = "sign";
    public static final String COLUMN_NAME_TIME = "time";
    public static final String COLUMN_NAME_REASON = "reason";
    public static final String COLUMN_NAME_ISINVITEFROMME = "isInviteFromMe";

    /**
     * Every construction calls onInit again on the shared manager. The methods below rely on the
     * manager having been initialised, which building the DAO does.
     */
    public InviteMessgeDao(Context context) {
    	DemoDBManager.getInstance().onInit(context);
    }
    /**
     * 保存一条申请信息
     * @param message
     */
    public Integer saveMessage(InviteMessage message){
        // The Integer comes straight from the manager, and this class adds no handling of its own.
        return DemoDBManager.getInstance().saveMessage(message);
    }
    /**
     * 更新消息状态
     * @param msgId
     * @param values
     */
    public void updateMessage(int msgId,ContentValues values){
        DemoDBManager.getInstance().updateMessage(msgId,values);
    }

    /**
     * 获取邀请消息list
     */
    public List<InviteMessage> getMessagesList(){
        return DemoDBManager.getInstance().getMessagesList();
    }
    
    
    /**
	 * 获取相关人员消息
	 * @param userid
	 */
	public List<InviteMessage> getMessages(String userid) {
	        return DemoDBManager.getInstance().getMessages(userid);
	}

    
    
    /**
     * 删除消息
     * @param from
     */
    public void deleteMessage(String from){
    	DemoDBManager.getInstance().deleteMessage(from);
    }
    
}
