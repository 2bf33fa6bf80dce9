package com.fenlenia.dgj.db;

import android.database.Cursor;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HashMapList {
	private static String commitTime;
	private static String sendTime; // 发布时间
	private static String cellName; // 小区名称
	private static String masterNum; // 房主身份证号
	private static String masterName; // 房主姓名
	private static String applyNum; // 申请人身份证号
	private static String applyName; // 申请人姓名
	private static String applyType;
	private static String title;// 通知标题
	private static String content;// 通知内容
	private static String file; // 通知附件
	private static String roomid; // 房间ID
	private static String messageType; // 消息类型
	private static String houseName;
	private static Cursor cursor;

	public HashMapList() {

	}

	public static IMMessage saveMessage(String[] s, String username) {
		IMMessage companyMessage = new IMMessage();
		Map<String, Object> map = new HashMap<String, Object>();

		try {
			map = JsonUtil.getJosn(s[2]);

			if ((houseName = (String) map.get("houseName")).equals("申请授权")) {

				masterName = (String) map.get("masterName");
				masterNum = (String) map.get("masterNum");
				applyName = (String) map.get("applyName");
				applyNum = (String) map.get("applyNum");
				cellName = (String) map.get("cellName");
				applyType = (String) map.get("applyType");
				roomid = (String) map.get("roomid");
				sendTime = (String) map.get("sendTime");

				companyMessage.sethousename(houseName);
				companyMessage.settitle("申请授权");
				companyMessage.setContent(applyName);
				companyMessage.setTime(sendTime);

				companyMessage.setmasterName(masterName);
				companyMessage.setmasterNum(masterNum);
				companyMessage.setapplyName(applyName);
				companyMessage.setapplyNum(applyNum);
				companyMessage.setcellName(cellName);
				companyMessage.setapplyType(applyType);
				companyMessage.setusername(username);
				companyMessage.setroomid(roomid);
				companyMessage.setreciveTime(s[1]);

				DBAdapter.createOrOpenDatabase();

				// 存入数据库
				DBAdapter.saveIMMessageSQSQ(companyMessage);

			} else if (houseName.equals("个人账单")) {

				title = (String) map.get("title");
				content = (String) map.get("content");
				sendTime = (String) map.get("sendTime");
				roomid = (String) map.get("roomid");

				companyMessage.sethousename(houseName);
				companyMessage.settitle(title);
				companyMessage.setTime(sendTime);
				companyMessage.setContent(content);
				companyMessage.setusername(username);
				companyMessage.setroomid(roomid);
				companyMessage.setreciveTime(s[1]);

				DBAdapter.createOrOpenDatabase();
				DBAdapter.saveIMMessageZD(companyMessage);
				DBhelper.setInfo(DGJApplication.getInstance().getUserName() + "消息", DBhelper.getint(DGJApplication.getInstance().getUserName() + "消息") + 1);

			} else {
				title = (String) map.get("title");
				sendTime = (String) map.get("sendTime");
				content = (String) map.get("content");
				messageType = (String) map.get("messageType");
				file = (String) map.get("file");
				roomid = (String) map.get("roomid");
				companyMessage.sethousename(houseName);
				companyMessage.settitle(title);
				companyMessage.setTime(sendTime);
				companyMessage.setContent(content);
				companyMessage.setmessageType(messageType);
				companyMessage.setfile(file);
				companyMessage.setusername(username);
				companyMessage.setroomid(roomid);
				companyMessage.setreciveTime(s[1]);

				DBAdapter.createOrOpenDatabase();

				// 存入数据库
				DBAdapter.saveIMMessageSQXX(companyMessage);

			}
			DBAdapter.close();

		} catch (Exception e) {

			e.printStackTrace();
		}
		return companyMessage;
	}

	public static List<HashMap<String, Object>> query(String username,
			String housename, String roomid) {

		List<HashMap<String, Object>> info = new ArrayList<HashMap<String, Object>>();

		if (housename.equals("公共消息")) {

			Cursor mycursor = DBAdapter.querycontentGG(housename, username,
					roomid, cursor);

			try {
				while (mycursor.moveToNext()) {
					String uuid = mycursor.getString(0);
					String housename2 = mycursor.getString(1);
					String title = mycursor.getString(2);
					String time = mycursor.getString(3);
					String content = mycursor.getString(4);
					String messageType = mycursor.getString(5);
					String file = mycursor.getString(6);

					String reciveTime = mycursor.getString(16);
					String readmess = mycursor.getString(17);
					String version = mycursor.getString(18);

					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("uuid", uuid);
					map.put("houseName", housename2);
					map.put("title", title);
					map.put("sendTime", time);
					map.put("content", content);
					map.put("time", reciveTime);
					map.put("messageType", messageType);
					map.put("file", file);
					map.put("readMessage", readmess);
					map.put("appversion", version);

					info.add(map);
				}
				mycursor.close();
				DBAdapter.close();

			} catch (Exception e) {
				System.out.println(e.toString());
			}
		} else {
			Cursor mcursor = DBAdapter.querycontentGR("公共消息", username, roomid,
					cursor);

			try {
				while (mcursor.moveToNext()) {
					String uuid = mcursor.getString(0);
					String housename2 = mcursor.getString(1);
					String title = mcursor.getString(2);
					String time = mcursor.getString(3);
					String content = mcursor.getString(4);
					String messageType = mcursor.getString(5);
					String file = mcursor.getString(6);
					String cellName = mcursor.getString(7);
					String masterName = mcursor.getString(8);
					String masterNum = mcursor.getString(9);
					String applyName = mcursor.getString(10);
					String applyNum = mcursor.getString(11);
					String applyType = mcursor.getString(12);
					String dispose = mcursor.getString(13);
					String reciveTime = mcursor.getString(16);
					String readmess = mcursor.getString(17);
					String version = mcursor.getString(18);

					HashMap<String, Object> map = new HashMap<String, Object>();
					if (housename2.equals("申请授权")) {
						map.put("dispose", dispose);
						map.put("cellName", cellName);
						map.put("masterName", masterName);
						map.put("masterNum", masterNum);
						map.put("applyName", applyName);
						map.put("applyNum", applyNum);
						map.put("applyType", applyType);
						content = applyName + "申请住房授权";
						map.put("content", content);

					} else if (housename2.equals("个人账单")) {
						map.put("content", content);
					} else {
						map.put("content", content);
						map.put("messageType", messageType);
						map.put("file", file);
					}

					map.put("sendTime", time);
					map.put("readMessage", readmess);
					map.put("title", title);
					map.put("time", reciveTime);
					map.put("uuid", uuid);
					map.put("houseName", housename2);
					map.put("appversion", version);
					info.add(map);
				}
				mcursor.close();
				DBAdapter.close();

			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
		return info;
	}
}
