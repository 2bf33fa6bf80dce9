package com.fenlenia.dgj.ui;

/**
 * A chat contact (or a fixed row of the contact list such as "item_new_friends"). header is the
 * A-Z index letter; unreadMsgCount is what the row shows as unread.
 */
public class User_huanxin {
	private String username;
	private String nick;
	private String header;
	private String avatar;
	private String friend;
	private String eid;
	private String lick;
	private String id;
	private String sign;
	private int sex;
	private String remark;
	private int unreadMsgCount;

	public User_huanxin() {
	}

	public User_huanxin(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/** is_friend from the server, "0" when not a friend. */
	public String getFriend() {
		return friend;
	}

	public void setFriend(String friend) {
		this.friend = friend;
	}

	/** The user's id on the server, as used to add the contact. */
	public String getEid() {
		return eid;
	}

	public void setEid(String eid) {
		this.eid = eid;
	}

	/** The name shown in the friend list (remark, else nickname, else username). */
	public void setLick(String lick) {
		this.lick = lick;
	}

	public String getLick() {
		return lick;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRemark() {
		return remark;
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public void setUnreadMsgCount(int unreadMsgCount) {
		this.unreadMsgCount = unreadMsgCount;
	}
}
