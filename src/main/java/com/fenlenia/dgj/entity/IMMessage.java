/*
 * Mutable data object with one String field per message or list attribute, plus a list of strings.
 * Every field starts as null and is changed only through plain getters and setters. From applyName
 * onward the accessors use a lowercase letter after get and set, such as getapplyName, so callers
 * must use those exact names. Wuyebaoxiu_adapter reads only getapplyName.
 */
package com.fenlenia.dgj.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条消息或列表项：推送消息的各字段，也用作房屋、类型等列表的名称与编号
 */
public class IMMessage {

	/**
	 * content, fromSubJid, level, time and userid use standard camel-case accessors; the fields
	 * after them do not.
	 */
	private String content;
	private String fromSubJid;
	private String level;
	private String time;
	private String userid;
	private String applyName;
	private String applyNum;
	private String applyType;
	private String cellName;
	private String file;
	private String housename;
	private String masterName;
	private String masterNum;
	private String messageType;
	private String reciveTime;
	private String roomid;
	private String title;
	private String username;
	/**
	 * Null until setList is called, and then always a fresh ArrayList owned by this object.
	 */
	private ArrayList<String> list;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFromSubJid() {
		return fromSubJid;
	}

	public void setFromSubJid(String fromSubJid) {
		this.fromSubJid = fromSubJid;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getapplyName() {
		return applyName;
	}

	public void setapplyName(String applyName) {
		this.applyName = applyName;
	}

	public String getapplyNum() {
		return applyNum;
	}

	public void setapplyNum(String applyNum) {
		this.applyNum = applyNum;
	}

	public String getapplyType() {
		return applyType;
	}

	public void setapplyType(String applyType) {
		this.applyType = applyType;
	}

	public String getcellName() {
		return cellName;
	}

	public void setcellName(String cellName) {
		this.cellName = cellName;
	}

	public String getfile() {
		return file;
	}

	public void setfile(String file) {
		this.file = file;
	}

	public String gethousename() {
		return housename;
	}

	public void sethousename(String housename) {
		this.housename = housename;
	}

	public String getmasterName() {
		return masterName;
	}

	public void setmasterName(String masterName) {
		this.masterName = masterName;
	}

	public String getmasterNum() {
		return masterNum;
	}

	public void setmasterNum(String masterNum) {
		this.masterNum = masterNum;
	}

	public String getmessageType() {
		return messageType;
	}

	public void setmessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getreciveTime() {
		return reciveTime;
	}

	public void setreciveTime(String reciveTime) {
		this.reciveTime = reciveTime;
	}

	public String getroomid() {
		return roomid;
	}

	public void setroomid(String roomid) {
		this.roomid = roomid;
	}

	public String gettitle() {
		return title;
	}

	public void settitle(String title) {
		this.title = title;
	}

	public String getusername() {
		return username;
	}

	public void setusername(String username) {
		this.username = username;
	}

	/**
	 * Returns the held list itself, so changes made by the caller show up here.
	 */
	public ArrayList<String> getList() {
		return list;
	}

	/**
	 * Copies the argument into a new ArrayList, so later changes to the argument do not affect
	 * this object; a null argument throws NullPointerException.
	 */
	public void setList(List<String> list) {
		this.list = new ArrayList<String>(list);
	}
}
