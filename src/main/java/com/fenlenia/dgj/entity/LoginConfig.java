/*
 * Serializable bag of login and session state: server host and port, the token, credentials,
 * profile fields, the current cell and room, and a set of boolean switches. Every field starts at
 * its Java default (null, 0 or false) and changes only through its setter. WelcomeActivity reads
 * isAutoLogin from the instance held by the application, and Wuyetoushu_xiangqing sends
 * getApp_token with each detail request.
 */
package com.fenlenia.dgj.entity;

import java.io.Serializable;

/**
 * 登录配置：账号、当前小区与房屋、各开关，由DGJApplication存入偏好设置
 */
public class LoginConfig implements Serializable {

	/**
	 * Fixed at 1. Changing it makes previously serialized instances fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String xmppHost;
	/**
	 * 0 until set.
	 */
	private int xmppPort;
	/**
	 * Sent as the "token" parameter in Wuyetoushu_xiangqing's detail request.
	 */
	private String app_token;
	private String password;
	private String username;
	private String nickname;
	private String score;
	private String realname;
	private String sex;
	private String signname;
	private String userid;
	private String useravatar;
	private String defHouse;
	private String role;
	/**
	 * A long starting at 0, unlike score, which is held as a String.
	 */
	private long unreadNum;
	private String currentRoomId;
	private String cellname;
	/**
	 * Kept as one String; this class does not split or parse it.
	 */
	private String roomids;
	private String currentCellId;
	private String imei;
	private String idcard;
	/**
	 * Read through getIsCell, not the is-prefix the other booleans use.
	 */
	private boolean isCell;
	private boolean updata;
	/**
	 * Checked after the welcome delay in WelcomeActivity: true runs LoginforAppTask, false opens
	 * MyMainActivity directly.
	 */
	private boolean autoLogin;
	private boolean novisible;
	private boolean remember;
	private boolean online;
	private boolean firstStart;
	/**
	 * Like the other switches, false until set; nothing in this class ties the flags to one
	 * another.
	 */
	private boolean exit;

	public String getXmppHost() {
		return xmppHost;
	}

	public void setXmppHost(String xmppHost) {
		this.xmppHost = xmppHost;
	}

	public int getXmppPort() {
		return xmppPort;
	}

	public void setXmppPort(int xmppPort) {
		this.xmppPort = xmppPort;
	}

	public String getApp_token() {
		return app_token;
	}

	public void setApp_token(String app_token) {
		this.app_token = app_token;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getSignname() {
		return signname;
	}

	public void setSignname(String signname) {
		this.signname = signname;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUseravatar() {
		return useravatar;
	}

	public void setUseravatar(String useravatar) {
		this.useravatar = useravatar;
	}

	public String getDefHouse() {
		return defHouse;
	}

	public void setDefHouse(String defHouse) {
		this.defHouse = defHouse;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public long getUnreadNum() {
		return unreadNum;
	}

	public void setUnreadNum(long unreadNum) {
		this.unreadNum = unreadNum;
	}

	public String getCurrentRoomId() {
		return currentRoomId;
	}

	public void setCurrentRoomId(String currentRoomId) {
		this.currentRoomId = currentRoomId;
	}

	public String getCellname() {
		return cellname;
	}

	public void setCellname(String cellname) {
		this.cellname = cellname;
	}

	public String getRoomids() {
		return roomids;
	}

	public void setRoomids(String roomids) {
		this.roomids = roomids;
	}

	public String getCurrentCellId() {
		return currentCellId;
	}

	public void setCurrentCellId(String currentCellId) {
		this.currentCellId = currentCellId;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getIdcard() {
		return idcard;
	}

	public void setIdcard(String idcard) {
		this.idcard = idcard;
	}

	public boolean getIsCell() {
		return isCell;
	}

	public void setIsCell(boolean isCell) {
		this.isCell = isCell;
	}

	public boolean isUpdata() {
		return updata;
	}

	public void setUpdata(boolean updata) {
		this.updata = updata;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public boolean isNovisible() {
		return novisible;
	}

	public void setNovisible(boolean novisible) {
		this.novisible = novisible;
	}

	public boolean isRemember() {
		return remember;
	}

	public void setRemember(boolean remember) {
		this.remember = remember;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isFirstStart() {
		return firstStart;
	}

	public void setFirstStart(boolean firstStart) {
		this.firstStart = firstStart;
	}

	public boolean isExit() {
		return exit;
	}

	public void setExit(boolean exit) {
		this.exit = exit;
	}
}
