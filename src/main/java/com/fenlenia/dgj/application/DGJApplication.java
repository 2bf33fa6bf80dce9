/*
 * Application subclass that sets up app-wide state when the process starts and exposes it to the
 * rest of the app through the static getInstance(). onCreate opens the database helper, loads a
 * LoginConfig from the "eim_login_set" preferences, stamps it with the device id and writes it
 * back, then starts image loading, the bind to the reconnect service and the chat SDK helper.
 * Activities register through addActivity so exit() and finishActivity() can finish them together.
 * startService/stopService pair up the background services with a minute-tick receiver, and the
 * user-account getters and setters simply delegate to the static hxSDKHelper.
 */
package com.fenlenia.dgj.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;
import com.fenlenia.dgj.activity.Login;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.db.DBhelper;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.manager.XmppConnectionManager;
import com.fenlenia.dgj.receiver.CheckServiceReceiver;
import com.fenlenia.dgj.service.IMChatService;
import com.fenlenia.dgj.service.ReConnectService;
import com.fenlenia.dgj.ui.User_huanxin;
import com.fenlenia.dgj.util.DemoHXSDKHelper;
import com.fenlenia.dgj.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DGJApplication extends Application {
	/**全局上下文**/
	public static Context applicationContext;
	/**单例模式**/
	private static DGJApplication instance;
	
	/**
	 * Built by initService(); startService and stopService use it, so initService must have run
	 * first (onCreate does this).
	 */
	private Intent chatServer;		//即时通信服务
	private Intent reConnectService ;	//重连服务
	/**
	 * Non-null exactly while the receiver is registered; startService and stopService use that to
	 * register and unregister at most once.
	 */
	private CheckServiceReceiver checkServiceReceiver;	//每分钟检查服务，被杀掉时重启

	private SharedPreferences preferences;
	public final String PREF_USERNAME = "username";
	/**
	 * Activities added through addActivity; finished ones are dropped only when the next activity
	 * is added, so exit() may call finish() again on some that are already finishing.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();
	private LoginConfig loginConfig;
	/**
	 * Room ids in the order they were added; duplicates are kept and nothing here removes them.
	 */
	private ArrayList<String> roomidList = new ArrayList<String>();
	/**
	 * In-memory key/value store for passing objects between screens; it is not persisted and is
	 * lost when the process dies.
	 */
	private HashMap<String, Object> map = new HashMap<String, Object>();

	IntentFilter filter;
	TelephonyManager tm;
	
	public static String currentUserNick = "";
	/**
	 * Created when the class loads, but it is only usable after onCreate has called its onInit.
	 */
	public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();
	public static String remark = "";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The helper instance is not kept; only its constructor side effects matter here.
		new DBhelper(this);
		applicationContext = this;
		instance = this;		
		
		preferences = getSharedPreferences("eim_login_set",MODE_PRIVATE);
		// Reads every stored preference into the loginConfig field; the device id set on the next
		// line replaces the stored "devicemei" value before it is saved again.
		loginConfig =getLoginConfig();
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);  
		// Needs the READ_PHONE_STATE permission; without it the call fails and onCreate stops
		// here.
		loginConfig.setImei(tm. getDeviceId());//Require Permission:read_phone_state 
		saveLoginConfig(loginConfig);

		// 友盟统计
		MobclickAgent.updateOnlineConfig(this);
		// Lets the analytics agent record uncaught exceptions.
		MobclickAgent.setCatchUncaughtExceptions(true);
		initImageLoader(getApplicationContext());
		initService();
		// BIND_AUTO_CREATE creates the service if it is not already running; setPackage limits the
		// action intent to this app's own package. The reConne callbacks only log.
		bindService(new Intent("com.fenlenia.dgj.service.ReConnectService2").setPackage(getPackageName()), reConne, Context.BIND_AUTO_CREATE);
		
		hxSDKHelper.onInit(applicationContext);
	}

	public void addActivity(Activity activity) {
		// 已结束的Activity不再保留
		for (Iterator<Activity> it = activityList.iterator(); it.hasNext();) {
			// Prunes activities that are already finishing so the list does not keep references to
			// closed screens.
			if (it.next().isFinishing()) it.remove();
		}
		activityList.add(activity);
	}
	
	/**
	 * 初始化启动服务
	 */
	public void initService() {

		chatServer = new Intent(getApplicationContext(), IMChatService.class);
		reConnectService = new Intent(getApplicationContext(),ReConnectService.class);
	}
	/**启动服务**/
	public void startService() {

		getApplicationContext().startService(chatServer);
		getApplicationContext().startService(reConnectService);
		// Second reconnect service, reached through an action name rather than a class and limited
		// to this package like the bind in onCreate.
		startService(new Intent("com.fenlenia.dgj.service.ReConnectService2").setPackage(getPackageName()));		//重连服务
		// TIME_TICK只送达代码中注册的接收者
		if (checkServiceReceiver == null) {
			checkServiceReceiver = new CheckServiceReceiver();
			registerReceiver(checkServiceReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		}
	}
	/**停止服务**/
	public void stopService() {
		getApplicationContext().stopService(chatServer);
		getApplicationContext().stopService(reConnectService);
		stopService(new Intent("com.fenlenia.dgj.service.ReConnectService2").setPackage(getPackageName()));
		if (checkServiceReceiver != null) {
			// Unregistered and set back to null so a later startService can register a fresh
			// receiver.
			unregisterReceiver(checkServiceReceiver);
			checkServiceReceiver = null;
		}
	}
	
	public void addRoomid(String id){
		// No duplicate check, so adding the same id twice stores it twice.
		roomidList.add(id);
	}
	public ArrayList<String> getRoomList(){
		// Returns the live list, so callers that change it change this object's state.
		return roomidList;
	}

	/**
	 *  程序退出，停止服务并关闭所有Activity。
	 */
	public void exit() {
		// Services are stopped before the connection is closed and the activities are finished.
		// The list is not cleared afterwards.
		stopService();
		XmppConnectionManager.getInstance().disconnect();
		for (Activity activity : activityList) {
			System.out.print("退出"+activity+"\n");
			activity.finish();
		}
	}
	
	/**
	 *  断开连接
	 */
	public void disconn() {
		XmppConnectionManager.getInstance().disconnect();
	}
	
	/**
	 *  关闭所有Activity，不关闭服务。
	 */
	public void finishActivity() {
		// Same loop as in exit(), but services and the connection are left running.
		for (Activity activity : activityList) {
			System.out.print("退出"+activity+"\n");
			activity.finish();
		}
	}
	

	/**
	 * 存取
	 * @param key
	 * @param bean
	 */
	public void put(String key,Object bean){
		map.put(key, bean);
	}
	/**
	 * 读取
	 * @param keyname
	 * @return
	 */
	public Object get(String keyname){
		return map.get(keyname);
	}
	
	/**
	 * 获取唯一的系统设置对象
	 * @return
	 */
	public LoginConfig getLoginConfig() {
		// Lazily creates the single config object; each later call reuses it and reloads it from
		// preferences.
		if (loginConfig == null) {
			 loginConfig = new LoginConfig();
		}
		// Every call overwrites all fields from storage, so changes to the object that were not
		// passed to saveLoginConfig are lost. A missing key gets the default given here.
		loginConfig.setXmppHost(preferences.getString("xmpp_host", "203.0.113.4"));
		loginConfig.setXmppPort(preferences.getInt("xmpp_port", 86));
		loginConfig.setApp_token(preferences.getString("apptoken", ""));
		loginConfig.setPassword(preferences.getString("password", ""));
		loginConfig.setUsername(preferences.getString("username", ""));
		loginConfig.setNickname(preferences.getString("nickname", ""));
		loginConfig.setScore(preferences.getString("score", "0"));
		loginConfig.setRealname(preferences.getString("realname", ""));
		loginConfig.setSex(preferences.getString("sex", "0"));
		loginConfig.setSignname(preferences.getString("signname", ""));
		loginConfig.setUserid(preferences.getString("userid", ""));
		loginConfig.setUseravatar(preferences.getString("useravatar", ""));
		loginConfig.setDefHouse(preferences.getString("def_house", ""));
		loginConfig.setRole(preferences.getString("role", ""));
		loginConfig.setUnreadNum(preferences.getLong("unread_num", 0));
		loginConfig.setCurrentRoomId(preferences.getString("cur_roomId", ""));
		loginConfig.setCellname(preferences.getString("cellname", ""));
		loginConfig.setRoomids(preferences.getString("roomids", ""));
		loginConfig.setCurrentCellId(preferences.getString("cur_cellId", ""));
		// When a flag has never been saved, its default comes from a boolean resource rather than
		// a fixed value.
		loginConfig.setUpdata(preferences.getBoolean("isUpdate",getResources().getBoolean(R.bool.is_updata)));
		loginConfig.setAutoLogin(preferences.getBoolean("isAutoLogin", getResources().getBoolean(R.bool.is_autologin)));
		loginConfig.setNovisible(preferences.getBoolean("isNovisible",  getResources().getBoolean(R.bool.is_novisible)));
		loginConfig.setRemember(preferences.getBoolean("isRemember",getResources().getBoolean(R.bool.is_remember)));
		loginConfig.setOnline(preferences.getBoolean("is_online", getResources().getBoolean(R.bool.is_online)));
		// Defaults to true, so a fresh install reads as a first start until a false value is
		// saved.
		loginConfig.setFirstStart(preferences.getBoolean("isFirstStart", true));
		loginConfig.setExit(preferences.getBoolean("isExit",false));
		loginConfig.setImei(preferences.getString("devicemei", ""));
		loginConfig.setIdcard(preferences.getString("idcard", ""));
		loginConfig.setIsCell(preferences.getBoolean("iscell", false));
		return loginConfig;
	}

	public void saveLoginConfig(LoginConfig loginConfig) {
		// Each key is written in its own edit and committed at once, one synchronous write per
		// key. Keys are written in a different order than getLoginConfig reads them, but the names
		// must match exactly or a saved value reads back as its default.
		preferences.edit().putString("xmpp_host", loginConfig.getXmppHost()).commit();
		preferences.edit().putInt("xmpp_port", loginConfig.getXmppPort()).commit();
		preferences.edit().putString("apptoken", loginConfig.getApp_token()).commit();
		preferences.edit().putString("password", loginConfig.getPassword()).commit();
		preferences.edit().putString("username", loginConfig.getUsername()).commit();

		preferences.edit().putString("userid", loginConfig.getUserid()).commit();
		preferences.edit().putString("nickname", loginConfig.getNickname()).commit();
		preferences.edit().putString("score", loginConfig.getScore()).commit();
		preferences.edit().putString("realname", loginConfig.getRealname()).commit();
		preferences.edit().putString("sex", loginConfig.getSex()).commit();
		preferences.edit().putString("signname", loginConfig.getSignname()).commit();
		preferences.edit().putString("useravatar", loginConfig.getUseravatar()).commit();
		preferences.edit().putString("cellname", loginConfig.getCellname()).commit();
		preferences.edit().putLong("unread_num", loginConfig.getUnreadNum()).commit();
		preferences.edit().putString("role", loginConfig.getRole()).commit();
		preferences.edit().putString("def_house", loginConfig.getDefHouse()).commit();

		preferences.edit().putString("roomids", loginConfig.getRoomids()).commit();
		preferences.edit().putString("cur_roomId", loginConfig.getCurrentRoomId()).commit();
		preferences.edit().putString("cur_cellId", loginConfig.getCurrentCellId()).commit();

		preferences.edit().putBoolean("isUpdate", loginConfig.isUpdata()).commit();
		preferences.edit().putBoolean("isAutoLogin",loginConfig.isAutoLogin()).commit();
		preferences.edit().putBoolean("isNovisible", loginConfig.isNovisible()).commit();
		preferences.edit().putBoolean("isRemember",loginConfig.isRemember()).commit();
		preferences.edit().putBoolean("is_online",loginConfig.isOnline()).commit();
		preferences.edit().putBoolean("isFirstStart", loginConfig.isFirstStart()).commit();
		preferences.edit().putBoolean("isExit", loginConfig.isExit()).commit();
		preferences.edit().putString("devicemei", loginConfig.getImei()).commit();
		preferences.edit().putString("idcard", loginConfig.getIdcard()).commit();
		preferences.edit().putBoolean("iscell", loginConfig.getIsCell()).commit();
		
	}

	/**
	 * Static so it can be called with any Context; onCreate calls it once before any image is
	 * loaded.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPriority(Thread.NORM_PRIORITY - 2)	//设置当前线程优先级
		.denyCacheImageMultipleSizesInMemory()		//拒绝缓存多个图片
		.discCacheFileNameGenerator(new Md5FileNameGenerator())		//将保存的时候的URI名称用MD5 加密
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.writeDebugLogs() // Remove for release app
		.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
		.memoryCacheSize(2*1024*1024)
		.memoryCacheSizePercentage(13)
		.build();
		ImageLoader.getInstance().init(config);
	}


	// 清除租户信息
	public void clearRoomInfo(LoginConfig loginConfig){
		// Only the room and cell fields are cleared; account fields and the password stay, and the
		// result is saved at once.
		loginConfig.setCurrentRoomId("");
		loginConfig.setCellname("");
		loginConfig.setDefHouse("");
		loginConfig.setRoomids("");
		loginConfig.setCurrentCellId("");
		loginConfig.setRole("");
		saveLoginConfig(loginConfig);
	}
	// 清除登录数据
	public void clearLoginConfig(LoginConfig loginConfig) {
		// Username, userid, avatar and device id are left as they are. Exit is set to true and
		// auto-login and remember to false, then everything is saved.
		loginConfig.setPassword("");
		loginConfig.setAutoLogin(false);
		loginConfig.setCurrentRoomId("");
		loginConfig.setNickname("");
		loginConfig.setRealname("");
		loginConfig.setScore("");
		loginConfig.setSex("");
		loginConfig.setSignname("");
		loginConfig.setRole("");
		loginConfig.setDefHouse("");
		loginConfig.setRemember(false);
		loginConfig.setOnline(false);
		loginConfig.setIdcard("");
		loginConfig.setRoomids("");
		loginConfig.setExit(true);
		saveLoginConfig(loginConfig);
	}/**
	 * 判断网络状态
	 */
	public boolean validateInternet() {
		// Stays false whether or not the manager exists, so every path that finds no connected
		// network returns false.
		boolean result = false;
		ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo[] info = manager.getAllNetworkInfo();

			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Returns at the first network in the CONNECTED state; for example, mobile
					// data connected with Wi-Fi down gives true.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
			// The toast is shown only when a manager exists but no network is connected; a null
			// manager returns false silently.
			ToastUtils.showToast(getApplicationContext(),getResources().getString(R.string.network_not_connected));
		}
		return result;
	}
	
	/**
	 * 监听重连服务的连接状态。
	 */
	ServiceConnection reConne =new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {			
			// Both callbacks only log; the binder passed in is never stored.
			Log.e("DGJApplication============", "onServiceDisconnected");
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e("DGJApplication================", "onServiceConnected");
		}
	};
	
	/**
	 * 强制用户重新登陆
	 * @param context
	 */
	public void kickUser(final Context context){
		// The connection is closed before the dialog appears, so the user is offline whichever
		// button they press.
		disconn();
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		// show() comes before setContentView on the window so that the dialog's own setup during
		// show does not replace the custom layout set below.
		dlg.show();
		dlg.setCanceledOnTouchOutside(false);
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Consuming the back key, together with setCanceledOnTouchOutside(false), leaves
				// the two buttons as the only way to close the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false;
				}
			}
		});
		Window window = dlg.getWindow();
		window.setContentView(R.layout.blend_dialog_preview_layout);
		TextView cancel = (TextView) window.findViewById(R.id.blend_dialog_cancle_btn);
		TextView relogin = (TextView) window.findViewById(R.id.blend_dialog_relogin);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dlg.dismiss();
				// Login data is cleared and saved before exit(), and System.exit(0) then ends the
				// whole process.
				clearLoginConfig(loginConfig);
				exit();
				System.exit(0);
			}
		});
		
		relogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dlg.dismiss();
				clearLoginConfig(loginConfig);
				exit();
				Intent i = new Intent();
				// context must be an Activity, because the transition call below casts it. The
				// Login screen starts after the tracked activities have been told to finish.
				i.setClass(context, Login.class);
				context.startActivity(i);
				((Activity)context).overridePendingTransition(R.anim.silde_up_in, R.anim.silde_up_out);
			}
		});
	}
	public static void setRemark(String rem){
		// Static field shared by the whole process and not persisted.
		remark = rem;
		
	}	
	public static String getRemark(){
		return remark;
	}
	
	public static DGJApplication getInstance() {
		// Returns null until onCreate has run.
		return instance;
	}

	/**获取内存中好友user list
	 * @return
	 */
	public Map<String, User_huanxin> getContactList() {
		// Contacts are kept in the SDK helper, not in this class.
		return hxSDKHelper.getContactList();
	}

	/**设置好友user list到内存中
	 * @param contactList
	 */
	public void setContactList(Map<String, User_huanxin> contactList) {
		hxSDKHelper.setContactList(contactList);
	}

	/** 获取当前登陆用户名
	 * @return
	 */
	public String getUserName() {
		// Reads the helper's own stored id, which is separate from the username kept in
		// LoginConfig.
		return hxSDKHelper.getHXId();
	}

	/**获取密码
	 * @return
	 */
	public String getPassword() {
		return hxSDKHelper.getPassword();
	}

	/**设置用户名
	 * @param username
	 */
	public void setUserName(String username) {
		hxSDKHelper.setHXId(username);
	}
	/**设置用户 nick
	 * @param usernick
	 */
	public void setUsernick(String usernick) {
		hxSDKHelper.setNICKname(usernick);
	}
	public String getUsernick() {
		return hxSDKHelper.getNICKname();
	}
	/**设置密码
	 * @param pwd
	 */
	public void setPassword(String pwd) {
		hxSDKHelper.setPassword(pwd);
	}
	public void setAvatar(String avatar){

		hxSDKHelper.setAvatar(avatar);
	}	
	public String getAvatar(){
		return hxSDKHelper.getAvatar();
	}
	
	/**退出登录
	 * @param emCallBack 回调函数
	 */
	public void logout(final EMCallBack emCallBack) {

		// The outcome is reported through emCallBack; local LoginConfig data is not cleared here.
		hxSDKHelper.logout(emCallBack);
	}
	

}
