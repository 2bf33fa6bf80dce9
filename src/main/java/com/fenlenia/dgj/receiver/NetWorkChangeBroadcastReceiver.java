/*
 * On each connectivity change with an available active network, copies the saved username and
 * password from the "eim_login_set" preferences into the application's login config. If that
 * config says the user was online, it starts a ReLoginTask to log in again. The context is stored
 * first because getloginInfo reads the preferences through it.
 */
package com.fenlenia.dgj.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.task.ReLoginTask;

/**
 * 网络变化的广播接收者
 */
public class NetWorkChangeBroadcastReceiver extends BroadcastReceiver {
	private ConnectivityManager mConnectivityManager;
	private NetworkInfo netInfo;
	private LoginConfig loginConfig = new LoginConfig();
	private DGJApplication dgjApplication;
	private SharedPreferences preferences;
	private String username;
	private String password;
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		// 如果相等的话就说明网络状态发生了变化
		this.context = context;
		this.dgjApplication=(DGJApplication)context.getApplicationContext();
		// Replaced on every broadcast, so the field's initial empty config is never the one used.
		this.loginConfig=dgjApplication.getLoginConfig();
		
		if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			netInfo = mConnectivityManager.getActiveNetworkInfo();
			// A null active network means no connection at all; both that and an unavailable
			// network skip the relogin.
			if (netInfo != null && netInfo.isAvailable()) {
				/**
				 * 判断当前的网络连接状态是否可用，如果可用再判断是WiFi连接还是GPRS连接
				 */
				getloginInfo();
				String name = netInfo.getTypeName();// 网络类型的名称
				loginConfig.setUsername(username);
				loginConfig.setPassword(password);
				
				// 重连之前是否在线，如果在线就登录
				if (loginConfig.isOnline()) {
					ReLoginTask reLoginTask = new ReLoginTask(context, loginConfig);
					reLoginTask.execute();					
					if (netInfo.getType() == ConnectivityManager.TYPE_WIFI
							|| netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {// 表示当前连接的网络是wifi或网线
					} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {// 表示当前连接的网络是gprs、t网、3g或4g

					}
				}
			}
		}
	}
	protected  void getloginInfo(){
		preferences = context.getSharedPreferences("eim_login_set",
				Context.MODE_PRIVATE);		
		// Absent keys read as empty strings; IMChatService reads the same file and keys when it
		// builds its config.
		username = preferences.getString("username", "");
		password = preferences.getString("password", "");	
	}

}
