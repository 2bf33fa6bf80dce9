/*
 * Keeps the shared XMPP connection logged in and stores offline messages. onCreate reads the saved
 * credentials, takes the connection from XmppConnectionManager, starts a heartbeat thread and
 * registers a receiver for connectivity changes and the "reconect_action" broadcast. Both the
 * heartbeat and the receiver end in the synchronized reConnect. It logs in and, once per network
 * change, runs SaveMsgTask to pull offline messages, broadcast notices, save them with HashMapList
 * and delete them on the server. The isFirstLog flag gates that fetch, and destroyed stops the
 * heartbeat after onDestroy.
 */
package com.fenlenia.dgj.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.db.HashMapList;
import com.fenlenia.dgj.manager.XmppConnectionManager;
import com.fenlenia.dgj.util.DES3Util;
import com.fenlenia.dgj.util.DateUtil;
import com.fenlenia.dgj.util.JsonUtil;
import com.fenlenia.dgj.util.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.OfflineMessageManager;

/**
 *   1.此服务主要是用来存储离线信息到数据库，并在网络断开的时候重新连接。
 *   2.登陆的成功与失败通过广播 action_reconnect_state 通知，离线信息的获取也是由该服务发出的广播通知。
 *   3.该服务中有监听网络改变的广播：BroadcastReceiver reConnectionBroadcastReceiver 接收网络状态的改变，在有网络的时候自动重连，无网络则不会重连
 */
public class ReConnectService extends Service {
	
	private ConnectivityManager connectivityManager;
	private NetworkInfo info;	
	private ArrayList<Message> msgs;
	private Context context;
	private SharedPreferences preferences;
	private String username;
	private String password;
	/**
	 * Row handed to HashMapList.saveMessage: sender, current date from DateUtil.getDate1, and
	 * message body.
	 */
	private String[] args;
	private OfflineMessageManager offlineManager;
	private boolean isOnLine;
	private XMPPConnection connection;
	private DGJApplication dgjApplication;
	/**
	 * 第几次登录
	 */
	private int flagPwd = 0;
	/**
	 * Cleared on every network change and set by SaveMsgTask.onPostExecute, so offline messages
	 * are fetched once per change however often reConnect succeeds in between.
	 */
	private boolean isFirstLog = false;
	/**
	 * Written on the main thread in onDestroy and read by the heartbeat thread, hence volatile.
	 */
	private volatile boolean destroyed;

	@Override
	public void onCreate() {
		dgjApplication = (DGJApplication) getApplication();

		context = this;
		preferences = getSharedPreferences("eim_login_set", Context.MODE_PRIVATE);
		username = preferences.getString("username", "");
		password = preferences.getString("password", "");
		isOnLine = preferences.getBoolean("is_online", false);
		connection = XmppConnectionManager.getInstance().getConnection();	

		// The heartbeat sleeps 15 seconds before its first check, so the receiver below is
		// normally registered by then.
		ConnectTask ctask = new ConnectTask();
		Thread t = new Thread(ctask);
		t.start();
		
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// GetSessionTask broadcasts this action after a successful server login, which sends that
		// path through the same reconnect logic as a network change.
		mFilter.addAction("reconect_action");
		registerReceiver(reConnectionBroadcastReceiver, mFilter);

		Log.e("ReConnectService", "****************onCreate---");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(reConnectionBroadcastReceiver);
		// The heartbeat checks this flag only after each sleep, so its thread can run up to 15
		// more seconds.
		destroyed = true;
		super.onDestroy();
	}

	BroadcastReceiver reConnectionBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// 监听网络连接，包括wifi和移动数据的打开和关闭,以及连接上可以使用的网络
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
					|| action.equals("reconect_action")) {
				Log.d("ReConnectService", "网络状态已经改变");
				// Resetting lets the next successful reconnect fetch offline messages again.
				isFirstLog = false;
				connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Re-read so the field, and the run Runnable that uses it, follow the manager's
				// current connection.
				connection = XmppConnectionManager.getInstance().getConnection();
				info = connectivityManager.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {

					// onReceive runs on the main thread, so connecting is handed to a new thread;
					// with a live connection the service only reports success and re-announces
					// presence.
					if (!connection.isConnected()) {
						Log.d("ReConnectService ", "网络断开");
						new Thread(run).start();
					} else {
						sendInentAndPre(true);
						Presence presence = new Presence(Presence.Type.available);
						connection.sendPacket(presence);
					}
				} else {
					// 网络已经断开,Toast提醒用户
					sendInentAndPre(false);
					ToastUtils.showToast(context,
							"亲，您的网络已经断开，可能会收不到信息哟!!");
				}
			}
		}
	};

	/**
	 * Shared by the receiver and SaveMsgTask; it reads the connection field when it runs, not when
	 * it is created.
	 */
	Runnable run = new Runnable() {
		@Override
		public void run() {
			reConnect(connection);
		}
	};

	/**
	 * Consecutive connect attempts within the retry chain; set back to 0 only after the fifth
	 * failure.
	 */
	private int time;
	/*
	 * 重新连接并登录，连接失败时最多连续重试5次
	 */
	public synchronized void reConnect(XMPPConnection connection) {
		if (connection.isAuthenticated()) return;
		// Credentials are reread on each call, so a login saved to preferences since onCreate is
		// used.
		getloginInfo();
		time++;
		try {
			connection.connect();
			try {
				if (connection.getUser() == null || !connection.isAuthenticated()) {
					flagPwd++;
					connection.login(username, password);
					Log.e("ReConnectService", "****************登录---"+flagPwd);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// 登录成功
			if (connection.isConnected() && !isFirstLog) {
				SaveMsgTask saveMsgTask=new SaveMsgTask();
				saveMsgTask.execute();
			}

		} catch (XMPPException e) {
			Log.e("ReConnectService ERROR", "XMPP连接失败!", e);
			if (time < 5)
				reConnect(connection);
			else {
				time = 0;
				Log.e("ReConnectService ERROR", "网络异常，请检查网络配置", e);
			}
		} catch (IllegalStateException e) {
			Log.d("ReConnectService ERROR", "已经连入服务器");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Broadcasts "action_reconnect_state" with the boolean extra "reconnect_state": true when the
	 * network is up and the connection live, false when no network is available.
	 */
	private void sendInentAndPre(boolean isSuccess) {
		Intent intent = new Intent();
		SharedPreferences preferences = getSharedPreferences("eim_login_set",
				Context.MODE_PRIVATE);
		intent.setAction("action_reconnect_state");
		intent.putExtra("reconnect_state", isSuccess);
		sendBroadcast(intent);
	}

	/**
	 * 将离线消息保存到数据库中
	 */
	class SaveMsgTask extends AsyncTask<String, Void, String>{
		
		/**
		 * Returns "success" when at least one message was handled and the server copies deleted,
		 * "ok" when there were none, and "error" if fetching or deleting throws XMPPException.
		 */
		@Override
		protected String doInBackground(String... params) {
			String status="";
			offlineManager=new OfflineMessageManager(connection);
			try {
				@SuppressWarnings("unchecked")
				Iterator<Message> it = offlineManager.getMessages();						
				msgs=getMsgs(it);// 使用offline获得离线消息
              if(msgs.size()!=0){
            	  for(Message message:msgs){
            		   // The row is built before parsing. A body that is not JSON, or lacks title,
            		   // roomid or houseName, throws into the catch below and is still saved, just
            		   // without a broadcast.
            		   args=new String[]{message.getFrom(),DateUtil.getDate1(),message.getBody()};
            		   String json=message.getBody();
            		   try {
						Map<String,Object> map=JsonUtil.getJosn(json);
						String title=map.get("title").toString();
						String roomid=map.get("roomid").toString();
						String housename=map.get("houseName").toString();
						if(filterMsg(title)){
							Intent intent=new Intent();
							intent.putExtra("title", title);
							intent.putExtra("roomid", roomid);
							intent.setAction("outtimenotice");
							context.sendBroadcast(intent);
							// 删除用户的通知不保存到数据库
							continue;
						}else{
							Intent intent=new Intent();
							intent.putExtra("title", title);
							intent.putExtra("type", housename);
							intent.setAction("newmessage.notice");
							context.sendBroadcast(intent);	
						}
					   } catch (IllegalStateException e) {
						e.printStackTrace();
					   } catch (Exception e) {
						e.printStackTrace();
					   }
            		   HashMapList.saveMessage(args,username);
            		   System.out.println("--------保存离线信息成功");
            	  }
            	 // Deletes every offline message on the server, only after all were saved locally
            	 // and only when the list was non-empty.
            	 offlineManager.deleteMessages();
            	 status="success";
              }else{status="ok";}
			} catch (XMPPException e) {
				e.printStackTrace();
				status="error";
			}
			return status;
		}

		/**
		 * Runs on the main thread. Setting isFirstLog last stops later reConnect calls from
		 * fetching again until the receiver clears it.
		 */
		@Override
		protected void onPostExecute(String result) {
			
			if("success".equals(result)){
			    Intent intent=new Intent("newofflinemessage");			
	            context.sendBroadcast(intent);
			}else if("error".equals(result)){
				Log.d("ReConnectService", "离线信息获取失败");
			}			
			isOnLine=true;
			if (!connection.isConnected()) {
				// 连接已断开：主线程不能联网，交给后台线程重连，登录时即发出在线状态
				new Thread(run).start();
		    } else {
				Presence presence = new Presence(Presence.Type.available);
				connection.sendPacket(presence);
		    }
			isFirstLog=true;
			super.onPostExecute(result);
		}
		
	}

	/**
	 * Drains the iterator into a list, printing each body; an empty iterator yields an empty list.
	 */
	public ArrayList<Message> getMsgs(Iterator<Message> it) {
		ArrayList<Message> msgs = new ArrayList<Message>();
		while (it.hasNext()) {
			Message message = it.next();
			msgs.add(message);
			System.out.println(message.getBody());
		}
		return msgs;
	}

	protected boolean filterMsg(String title) {
		return "删除用户".equals(title);
	}
	/**
	 * Overwrites username, password and isOnLine from preferences; reConnect calls this before
	 * every login.
	 */
	protected void getloginInfo(){
		preferences = getSharedPreferences("eim_login_set", Context.MODE_PRIVATE);
		username = preferences.getString("username", "");
		password = preferences.getString("password", "");
		try {
			// 开机自动登录（LoginforAppTask）保存的是加密后的密码
			password = DES3Util.decrypt1(password, "PASSWORD_KEY_PLACEHOLDER");
		} catch (Exception e) {
			// 登录页保存的明文密码原样使用
		}
		isOnLine = preferences.getBoolean("is_online", false);
	}
	
	/**
	 * 每15秒发送一次在线状态，连接断开时重新连接
	 */
	private class ConnectTask implements Runnable {
		public int i = 0;

		/**
		 * Each pass sleeps 15 seconds, exits if destroyed, then sends an available presence or
		 * reconnects. Any exception, including interruption of the sleep, is logged and the loop
		 * continues.
		 */
		public void run() {
			for(;;){
				try {
					Thread.sleep(15000L);
					if (destroyed) return;
					if (connection.isConnected()){
						Presence p = new Presence(Presence.Type.available);
						connection.sendPacket(p);
						Log.e("ReConnectService", "****************自动发包---"+i++);
					}
					else {
						reConnect(connection);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} 
	}
}
