/*
 * Only logs each lifecycle callback and otherwise keeps the default Service behaviour; onBind
 * returns null, so it cannot be bound. ACTION holds the class's full name for use as an intent
 * action.
 */
package com.fenlenia.dgj.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ReConnectService2 extends Service{
	private static final String TAG="ReConnectService2";
	public static final String ACTION ="com.fenlenia.dgj.service.ReConnectService2";
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "ReConnectService2 onBind");
		return null;
	}
	@Override
	public void onCreate() {
		Log.v(TAG, "ReConnectService2 onCreate");
		super.onCreate();
	}
	@Override
	public void onStart(Intent intent, int startId) {
		Log.v(TAG, "ReConnectService2 onStart");
		super.onStart(intent, startId);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "ReConnectService2 onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}
}
