/*
 * On each TIME_TICK broadcast, which the system sends once a minute to receivers registered at run
 * time, scans the running services and starts IMChatService or ReConnectService if either is not
 * among them.
 */
package com.fenlenia.dgj.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlenia.dgj.service.IMChatService;
import com.fenlenia.dgj.service.ReConnectService;

import java.util.List;

/**
 * 动态注册的检测服务广播接收者
 */
public class CheckServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		boolean serviceRunning = false;
		boolean reconServiceRunning=false;
		String action = intent.getAction();
		if (action.equals("android.intent.action.TIME_TICK")) {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
			for (ActivityManager.RunningServiceInfo service : services) {
				// Matched by fully qualified class-name text, so these literals must change if
				// either service class is moved or renamed.
				if ("com.fenlenia.dgj.service.IMChatService".equals(service.service.getClassName()))
					serviceRunning = true;
				if ("com.fenlenia.dgj.service.ReConnectService".equals(service.service.getClassName()))
					reconServiceRunning=true;
			}

			if (!serviceRunning) {
				Intent serviceIntent = new Intent(context, IMChatService.class);
				context.startService(serviceIntent);
			}
			
			if (!reconServiceRunning) {
				Intent serviceIntent = new Intent(context, ReConnectService.class);
				context.startService(serviceIntent);
			}

		}
	}
}
