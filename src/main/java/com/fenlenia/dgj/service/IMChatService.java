/*
 * Receives XMPP chat messages in the background and turns them into stored messages, system
 * notifications and in-app broadcasts. onCreate builds a login config from the "eim_login_set"
 * preferences, and each start registers the packet listener on the shared XMPP connection. The
 * listener parses the body as JSON and branches on its title and on whether the app is showing. A
 * user-removal notice clears room info in the background or is broadcast as "outtimenotice" in the
 * foreground; other messages are saved and broadcast as "roster.newmessage".
 */
package com.fenlenia.dgj.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.fenlenia.dgj.activity.MyMainActivity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.WelcomeActivity;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.db.HashMapList;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.manager.XmppConnectionManager;
import com.fenlenia.dgj.util.DateUtil;
import com.fenlenia.dgj.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * 聊天管理服务
 * 聊天信息的接收 管理
 * 
 */

public class IMChatService extends Service {
	private Context context;
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;
	private SharedPreferences preferences;
	private String packageName;

	@Override
	public void onCreate() {
		this.context = this;
		super.onCreate();
		this.preferences = getSharedPreferences("eim_login_set",
				Context.MODE_PRIVATE);

		this.dgjApplication = (DGJApplication) getApplication();
		// Both branches build the config the same way from preferences; the null check only
		// decides whether a log line is written.
		if (dgjApplication != null) {
			this.loginConfig = this.getLoginConfig();
		} else {
			Log.d("IMChatService", "dgjApplication被finish掉");
			this.loginConfig = this.getLoginConfig();
		}
		packageName = context.getPackageName();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The default onStartCommand passes each start request to onStart, so the listener is
		// registered on every start, not only the first.
		initChatManager();
		super.onStart(intent, startId);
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
		super.onDestroy();
	}

	private void initChatManager() {
		// 注册通知管理
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The notification manager is assigned before the listener is attached, because the
		// listener's notifications go through it.
		XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
	
		// 消息接收监听
		conn.addPacketListener(pListener,
				new MessageTypeFilter(Message.Type.chat));
	}

	private NotificationManager notificationManager;

	PacketListener pListener = new PacketListener() {

		@Override
		public void processPacket(Packet packet) {
			
			// Re-read from the application on each packet so the room id and username reflect the
			// latest saved state rather than the config built in onCreate.
			IMChatService.this.loginConfig = dgjApplication.getLoginConfig();

			Message message = (Message) packet;

			// Index 0 is the full sender address, 1 the receive date and 2 the raw body; the same
			// array feeds the broadcast extras and HashMapList.saveMessage.
			String[] args = new String[] { message.getFrom(),
					DateUtil.getDate1(), message.getBody() };
			IMMessage msg = new IMMessage();
			// Drops the resource after the slash, so "a@host/phone" becomes "a@host".
			String from = message.getFrom().split("/")[0];
			msg.setFromSubJid(from);
			
			// Concatenating with "" turns a null room id into the text "null".
			String currentRoomId=loginConfig.getCurrentRoomId()+"";
			String username=loginConfig.getUsername();
			
			Intent intent = new Intent();
			intent.putExtra("NAME", args[0]);
			intent.putExtra("DATE", args[1]);
			intent.putExtra("CONTENT", args[2]);

			
			Map<String, Object> map = new HashMap<String, Object>();
			// If the body is not JSON the map stays empty, so every map.get gives null, and null +
			// "" is "null". The extras then read "null", and the title matches neither special
			// case, sending the message to the general branch.
			try {
				map = JsonUtil.getJosn(args[2]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			intent.putExtra("type", map.get("houseName")+"");
			intent.putExtra("title", map.get("title")+"");
			intent.putExtra("roomid", map.get("roomid")+"");
			intent.putExtra("houseName", map.get("houseName")+"");

			IMMessage newMessage =null;
			// 在后台接收消息		
			if (!isApplicationShowing(dgjApplication.getPackageName(), context)) {
				if("删除用户".equals(map.get("title")+"")){
					setNotiType(R.drawable.icon, "用户权限到期通知", "", MyMainActivity.class,
							message.getFrom());
					clealInfo(loginConfig);				
					Intent mainIntent=new Intent(context,MyMainActivity.class);
					// A Service has no task of its own, so NEW_TASK is needed to start an
					// activity, and CLEAR_TASK drops any activities already in that task.
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(mainIntent);	
					// Posted to the main looper so the toast is shown from a thread with a Looper,
					// whatever thread delivers the packet.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							Toast.makeText(context,"你有房间授权期限截止，将被无情得赶出该房间，请联系户主重新授权" ,Toast.LENGTH_LONG).show();
						}
					});
					// Returning skips the broadcast at the end, so in the background the removal
					// is handled entirely in this branch.
					return;
				}else if("授权通过".equals(map.get("title")+"")){
					newMessage =HashMapList.saveMessage(args, username);
					setNotiType(R.drawable.icon, map.get("title").toString(),
							map.get("content").toString(), MyMainActivity.class,
							message.getFrom());	
				}else{
					newMessage =HashMapList.saveMessage(args, username);					
					// The message is stored either way, but a notification appears only when its
					// room is the one currently selected.
					if(newMessage.getroomid().equals(currentRoomId)){					
					setNotiType(R.drawable.icon, newMessage.gettitle(),
							newMessage.getContent(), MyMainActivity.class,
							message.getFrom());}
				}			
			} else {// 在前台接收消息		
				if("删除用户".equals(map.get("title")+"")){
					// Receivers matching this action, such as ContacterReceiver and
					// TimeoutReceiver, decide what to clear in the foreground case.
					intent.setAction("outtimenotice");				
					setNotiType(R.drawable.icon, "用户权限到期通知", "", MyMainActivity.class,
							message.getFrom());
				}else if("授权通过".equals(map.get("title")+"")){
					intent.setAction("roster.newmessage");
					newMessage =HashMapList.saveMessage(args, username);
					setNotiType(R.drawable.icon, map.get("title").toString(),
							map.get("content").toString(), MyMainActivity.class,
							message.getFrom());	
				}else{
					intent.setAction("roster.newmessage");
					newMessage =HashMapList.saveMessage(args, username);
					if(newMessage.getroomid().equals(currentRoomId))
					setNotiType(R.drawable.icon, newMessage.gettitle(),
							newMessage.getContent(), MyMainActivity.class,
							message.getFrom());
				}
				
			}
			// Reached by every path except the background removal, carrying the name, date,
			// content and JSON fields set above.
			sendBroadcast(intent);
		}
	};

	/**
	 * 判断程序是否在前台显示
	 * 
	 * @param packageName
	 *            程序包名
	 * @param context
	 *            上下文
	 * @return true，前台或可见 false,不可见
	 */
	public static boolean isApplicationShowing(String packageName, Context context) {
		boolean isAppRunning = false;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am
				.getRunningAppProcesses();
		if(appProcesses!=null&&!appProcesses.isEmpty()){
		for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appProcesses) {

			// A null or empty process list leaves the result false; otherwise the process named
			// after the package must have importance FOREGROUND or VISIBLE to count as showing.
			if (runningAppProcessInfo.processName.equals(packageName)) {
				int status = runningAppProcessInfo.importance;
				if (status == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						|| status == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
					isAppRunning = true;
				}
			}
		}
		}
		return isAppRunning;
	}

	/**
	 * 设置消息通知类型
	 * 
	 * @param iconId
	 *            图标
	 * @param contentTitle
	 *            缩略标题
	 * @param contentText
	 *            消息内容
	 * @param cls
	 *            activity
	 * @param from
	 *            消息发送者
	 */
	private void setNotiType(int iconId, String contentTitle,
			String contentText, Class cls, String from) {
		
		Intent notifyIntent=null;			
		// contentIntent
		if(!isPackageInstalled(packageName)){		
			notifyIntent =new Intent(this,WelcomeActivity.class);}
			else{
				notifyIntent =new Intent(this,MyMainActivity. class );
			}			
			Bundle bundle = new Bundle();
			bundle.putSerializable("loginConfig", loginConfig);
			notifyIntent.putExtras(bundle);
			notifyIntent.putExtra("to", from);		
		
		final PendingIntent appIntent = PendingIntent.getActivity(this, 0,
				notifyIntent, 0);

		Notification myNoti = new Notification();
		myNoti.flags = Notification.FLAG_AUTO_CANCEL;
		myNoti.icon = iconId;
		myNoti.tickerText = contentTitle;
		myNoti.defaults = Notification.DEFAULT_SOUND;
		myNoti.setLatestEventInfo(this, contentTitle, contentText, appIntent);
		// Every call uses id 0, so each new notification replaces the previous one instead of
		// stacking.
		notificationManager.notify(0, myNoti);

	}
	
	/**
	 * Needs preferences to be set, as onCreate does before calling this. Host, port and the three
	 * flags fall back to resource values, other strings to empty, the unread count to 0 and first
	 * start to true.
	 */
	public LoginConfig getLoginConfig() {		
		LoginConfig loginConfig = new LoginConfig();
		loginConfig.setXmppHost(preferences.getString("xmpp_host",
				getResources().getString(R.string.xmpp_host)));
		loginConfig.setXmppPort(preferences.getInt("xmpp_port",
				getResources().getInteger(R.integer.xmpp_port)));
		loginConfig.setUsername(preferences.getString("username", ""));
		loginConfig.setPassword(preferences.getString("password", ""));
		loginConfig.setDefHouse(preferences.getString("def_house", ""));				
		loginConfig.setRole(preferences.getString("role", ""));
		loginConfig.setUnreadNum(preferences.getLong("unread_num", 0));
		loginConfig.setCurrentRoomId(preferences.getString("cur_roomId", ""));
		loginConfig.setCellname(preferences.getString("cellname", ""));
		loginConfig.setRoomids(preferences.getString("roomids", ""));
		loginConfig.setCurrentCellId(preferences.getString("cur_cellId", ""));
		loginConfig.setAutoLogin(preferences.getBoolean("isAutoLogin", getResources()
				.getBoolean(R.bool.is_autologin)));
		loginConfig.setNovisible(preferences.getBoolean("isNovisible", getResources()
				.getBoolean(R.bool.is_novisible)));
		loginConfig.setRemember(preferences.getBoolean("isRemember", getResources()
				.getBoolean(R.bool.is_remember)));
		loginConfig.setFirstStart(preferences.getBoolean("isFirstStart", true));

		return loginConfig;
	}
	/**
	 * Blanks only the room, role and house fields, keeping username and password, then saves
	 * through the application.
	 */
	public void clealInfo(LoginConfig loginConfig){
		// 清除户号信息

		loginConfig.setCurrentRoomId("");
		loginConfig.setRole("");
		loginConfig.setCurrentCellId("");
		loginConfig.setDefHouse("");	
		loginConfig.setRoomids("");
		loginConfig.setCellname("");
		dgjApplication.saveLoginConfig(loginConfig);								
	
	}
	
	 public  boolean isPackageInstalled(String pckName){
	        boolean installed = false;
	        // A null or empty name counts as not installed without asking the package manager.
	        if (pckName != null && !"".equals(pckName)) {
	            try {
	                // GET_UNINSTALLED_PACKAGES also finds packages removed with their data kept;
	                // NameNotFoundException means not installed.
	                getPackageManager().getApplicationInfo(pckName, PackageManager.GET_UNINSTALLED_PACKAGES);
	                installed = true;
	            } catch (PackageManager.NameNotFoundException e) {
	                installed = false;
	            }
	        }
	        return installed;
	    }
}
