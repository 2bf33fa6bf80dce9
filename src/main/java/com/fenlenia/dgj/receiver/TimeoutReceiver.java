/*
 * Handles the "outtimenotice" broadcast for one activity. When the named room is the current one,
 * it shows a removal toast, clears the room info through the application and finishes the
 * activity. For any other room, it shows a different toast, blanks the stored room list and saves
 * the config.
 */
package com.fenlenia.dgj.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;

/**
 * 超时广播接收者
 */
public class TimeoutReceiver extends BroadcastReceiver {
	public Activity activity;
	public LoginConfig loginConfig;
	public Context context;
	private DGJApplication dgjApplication;
	
	public TimeoutReceiver(Activity activiry, LoginConfig loginConfig) {
		this.activity = activiry;
		this.loginConfig = loginConfig;
		context = activiry.getApplicationContext();
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Read from the activity given at construction and cast, for its clearRoomInfo and
		// saveLoginConfig helpers.
		dgjApplication=(DGJApplication)activity.getApplication();
		String action = intent.getAction();		
		if("outtimenotice".equals(action)){
			String  id=intent.getStringExtra("roomid");
			String title=intent.getStringExtra("title");
			String curRoomid=loginConfig.getCurrentRoomId();
			if(curRoomid.equals(id)){
				Toast.makeText(context,context.getResources().getString(R.string.msg_takeoutroom1), Toast.LENGTH_LONG).show();
				dgjApplication.clearRoomInfo(loginConfig);
				activity.finish();
			}else{
				Toast.makeText(context,context.getResources().getString(R.string.msg_takeoutroom2), Toast.LENGTH_LONG).show();
				loginConfig.setRoomids("");	
				dgjApplication.saveLoginConfig(loginConfig);
				}
			}
		}
	

}
