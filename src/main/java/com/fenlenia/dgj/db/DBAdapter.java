package com.fenlenia.dgj.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.util.UUIDPK;

/**
 * @描述:操作数据库类
 */
public class DBAdapter {
	private static SQLiteDatabase db = null;
	private static long count;
	private static final int readMessage = 0;
	private static final String dispose = "undispose";

	private static String uuid;
	private static String houseName;
	private static String title;
	private static String sendTime;
	private static String content;
	private static String messageType;
	private static String file;
	private static String username;
	private static String reciveTime;
	private static String cellName;
	private static String masterNum;
	private static String masterName;
	private static String applyNum;
	private static String applyName;
	private static String applyType;
	private static String roomid;

	public static void close() {
		db.close();
	}

	public static void createOrOpenDatabase() {
		try {
			// 创建或打开数据库（应用数据目录，即 /data/data/com.fenlenia.dgj.activity）
			db = SQLiteDatabase
					.openDatabase(
							DGJApplication.applicationContext.getApplicationInfo().dataDir + "/mybatabase",
							null, SQLiteDatabase.CREATE_IF_NECESSARY);
			// 创建表
			String sq = "create table if not exists my_msg_table( id nvarchar,houseName nvarchar,title nvarchar,sendTime nvarchar,content nvarchar,messageType nvarchar,file nvarchar,cellName nvarchar,masterName nvarchar,masterNum nvarchar,applyName nvarchar,applyNum nvarchar,applyType nvarchar,dispose nvarchar,username nvarchar,roomid nvarchar,reciveTime nvarchar,readMessage int,appversion nvarchar)";
			db.execSQL(sq);
		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss" + e.toString());
		}
	}
	/**
	 * 存入数据库
	 */
	public static SQLiteDatabase saveIMMessageSQXX(IMMessage i) {
		try {
			String[] message = new String[] { i.gethousename(), i.gettitle(), i.getTime(), i.getContent(), i.getmessageType(),i.getfile(),i.getusername(),i.getroomid(),i.getreciveTime()};
			uuid = UUIDPK.getUUID(i);
			houseName = message[0];
			title = message[1];
			sendTime = message[2];
			content = message[3];
			messageType = message[4];
			file = message[5];
			username = message[6];
			roomid = message[7];
			reciveTime = message[8];

			// 空值按字符串 "null" 存储
			String sq = " insert into my_msg_table values(?,? ,?,?,?,?,?, '','','','','','','', ?,?,?,'0','1.0') ";
			db.execSQL(sq, new Object[] { String.valueOf(uuid), String.valueOf(houseName), String.valueOf(title), String.valueOf(sendTime), String.valueOf(content), String.valueOf(messageType), String.valueOf(file), String.valueOf(username), String.valueOf(roomid), String.valueOf(reciveTime) });
		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss" + e.toString());
		}
		return db;
	}

	public static SQLiteDatabase saveIMMessageSQSQ(IMMessage i) {
		try {
			String[] message = new String[] { i.gethousename(), i.gettitle(),
					i.getcellName(), i.getmasterName(), i.getmasterNum(),
					i.getapplyName(), i.getapplyNum(), i.getapplyType() ,i.getusername() , i.getroomid() , i.getreciveTime() , i.getContent(), i.getTime()};
			 uuid = UUIDPK.getUUID(i);
			 houseName = message[0];
			 title = message[1];
			 cellName = message[2];
			 masterName = message[3];
			 masterNum = message[4];
			 applyName = message[5];
			 applyNum = message[6];
			 applyType = message[7];
			 username = message[8];
			 roomid = message[9];
			 reciveTime = message[10];
			 content = message[11];
			 sendTime = message[12];

			// 空值按字符串 "null" 存储
			String sq = " insert into my_msg_table values(?,?,?,?,?,'','',?,?,?,?,?,?,? , ?,?,?,'0','1.0') ";
			db.execSQL(sq, new Object[] { String.valueOf(uuid), String.valueOf(houseName), String.valueOf(title), String.valueOf(sendTime), String.valueOf(content), String.valueOf(cellName), String.valueOf(masterName), String.valueOf(masterNum), String.valueOf(applyName), String.valueOf(applyNum), String.valueOf(applyType), dispose, String.valueOf(username), String.valueOf(roomid), String.valueOf(reciveTime) });
		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss" + e.toString());
		}
		return db;
	}

	public static SQLiteDatabase saveIMMessageZD(IMMessage i) {
		try {
			String[] message = new String[] { i.gethousename(), i.gettitle(),
					i.getContent(), i.getusername(), i.getroomid(), i.getreciveTime(), i.getTime()};
			uuid = UUIDPK.getUUID(i);
			houseName = message[0];
			title = message[1];
			content = message[2];
			username = message[3];
			roomid = message[4];
			reciveTime = message[5];
			sendTime = message[6];

			// 空值按字符串 "null" 存储
			String sq = " insert into my_msg_table values(?,? ,?,?,?,'','', '','','','','','','', ?,?,?,'0','1.0') ";
			db.execSQL(sq, new Object[] { String.valueOf(uuid), String.valueOf(houseName), String.valueOf(title), String.valueOf(sendTime), String.valueOf(content), String.valueOf(username), String.valueOf(roomid), String.valueOf(reciveTime) });
		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss" + e.toString());
		}
		return db;
	}

	
	public static Cursor querycontentGG(String housename, String username,
			String roomid, Cursor cursor) throws SQLException {
		createOrOpenDatabase();
		try {
			String sql = "select * from my_msg_table where housename=? and username=? and roomid=? order by   reciveTime  desc  ";
			cursor = db.rawQuery(sql, new String[] { housename, username, roomid });
		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss" + e.toString());
		}
		return cursor;
	}

	public static Cursor querycontentGR(String housename, String username,
			String roomid, Cursor cursor) throws SQLException {
		createOrOpenDatabase();
		try {
			String sql = " select * from my_msg_table where housename !=? and username=? and roomid=? order by   reciveTime  DESC ";
			cursor = db.rawQuery(sql, new String[] { housename, username, roomid });
			System.out.println("eeeeeeee" + cursor.getCount());
		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss" + e.toString());
		}
		return cursor;
	}

	public static void update(String uuid) {
		createOrOpenDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put("readMessage", "1");
			String whereClause = "id=?";
			String[] whereArgs = { uuid };
			db.update("my_msg_table", cv, whereClause, whereArgs);
		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss" + e.toString());
		}
	}

	public static void updateDisposeAgree(String uuid, String disTime) {
		createOrOpenDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put("dispose", "agree");
			cv.put("sendTime", disTime);
			String whereClause = "id=?";
			String[] whereArgs = { uuid };
			db.update("my_msg_table", cv, whereClause, whereArgs);
		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss" + e.toString());
		}

	}

	public static void updateDisposeRefuse(String uuid) {
		createOrOpenDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put("dispose", "refuse");
			cv.put("sendTime", "已拒绝");
			String whereClause = "id=?";
			String[] whereArgs = { uuid };
			db.update("my_msg_table", cv, whereClause, whereArgs);
		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss" + e.toString());
		}
	}

	public static void updateUsername(String username, String newusername) {
		createOrOpenDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put("username", newusername);
			String whereClause = "username=?";
			String[] whereArgs = { username };
			db.update("my_msg_table", cv, whereClause, whereArgs);
		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss" + e.toString());
		}

	}
	/**
	 * 查询房间内未读消息数
	 */
	public static long queryCount(String username,String id) throws SQLException {
		createOrOpenDatabase();
		String roomid = id.trim();
		try {
			String sql = " select count(*) from my_msg_table where  username=? and roomid=? and readMessage = ? ";
			Cursor cursor = db.rawQuery(sql, new String[] { username,roomid,"0"});
			cursor.moveToFirst();
			count = cursor.getLong(0);
			cursor.close();
			
		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss" + e.toString());
		}
		return count;
	}
	/**
	 * 查询未读总消息数
	 */
	public static long queryCount2(String username) throws SQLException {
		createOrOpenDatabase();
		try {
			String sql = " select count(*) from my_msg_table where  username=?  and readMessage = ? ";
			Cursor cursor = db.rawQuery(sql, new String[] { username, "0" });
			cursor.moveToFirst();
			count = cursor.getLong(0);
			cursor.close();
			
		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss" + e.toString());
		}
		return count;
	}

	public static void delete(String id) {
		createOrOpenDatabase();
		try {
		
			db.delete("my_msg_table", "id=?", new String[] {id});

		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss"+e.toString());
		}

	}
	public static boolean hasUnreadMsg(String username){
		
		return  queryCount2(username) != 0? true:false;
		
	}
	
	
	public static boolean hasUnread(String username,String[] id){
		if (null != id) {
			for (int i = 0; i < id.length; i++) {
				if (queryCount(username,id[i]) != 0) {
					return true;//有未读
				}
			}

		}
		return false;
	}
	
	public static long queryUnreadByAllMsg(String username,String roomid) throws SQLException {
		createOrOpenDatabase();
		try {
			String sql = " select count(*) from my_msg_table where  username=?  and readMessage = ? and housename=? and roomid=?";
			Cursor cursor = db.rawQuery(sql, new String[] { username, "0","公共消息" ,roomid});
			cursor.moveToFirst();
			count = cursor.getLong(0);
			cursor.close();
			
		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss" + e.toString());
		}
		return count;
	}
	
	public static long queryUnreadByRoomid(String username,String roomid) throws SQLException {
		createOrOpenDatabase();
		try {
			String sql = " select count(*) from my_msg_table where  username=?  and readMessage = ?  and roomid=?";
			Cursor cursor = db.rawQuery(sql, new String[] { username, "0",roomid });
			cursor.moveToFirst();
			count = cursor.getLong(0);
			cursor.close();
			
		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss" + e.toString());
		}
		return count;
	}
	
	public static long queryUnreadByPerMsg(String username,String roomid) throws SQLException {
		createOrOpenDatabase();
		try {
			String sql = " select count(*) from my_msg_table where  username=?  and readMessage = ? and housename !=? and roomid=?";
			Cursor cursor = db.rawQuery(sql, new String[] { username, "0","公共消息" ,roomid});
			cursor.moveToFirst();
			count = cursor.getLong(0);
			cursor.close();
			
		} catch (Exception e) {
			System.out.println("sqlsqlsssssssssss" + e.toString());
		}
		return count;
	}
	

}
