/*
 * Reacts to the app's own broadcasts for the activity that registered it. A new-message action
 * shows a toast. A timeout action either hands the login config to the activity's clealInfo, when
 * the timed-out room is the current one, or blanks the stored room list and saves it.
 * IMChatService sends both actions when a chat message arrives while the app is showing.
 */
package com.fenlenia.dgj.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.fenlenia.dgj.activity.ActivitySupport;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;

/**
 * 动态注册的消息广播接收者
 */
public class ContacterReceiver extends BroadcastReceiver {
	public ActivitySupport activitySupport;
	public LoginConfig loginConfig;
	public Context context;
	private DGJApplication dgjApplication;
	public ContacterReceiver(ActivitySupport activitySupport,
			LoginConfig loginConfig) {
		this.activitySupport = activitySupport;
		this.loginConfig = loginConfig;
		context = activitySupport.getApplicationContext();
		

	}
	

	@Override
	public void onReceive(Context context, Intent intent) {
		// Fetched on every receive because the timeout branch needs the application to save the
		// config.
		dgjApplication=activitySupport.getDGJApplication();
		String action = intent.getAction();
		if ("roster.newmessage".equals(action)) {
				
				Toast.makeText(context,context.getResources().getString(R.string.new_message_notice), Toast.LENGTH_LONG).show();
				System.out.println("rrrrrrrrrrrrrr" + context + "接收到广播");
		}else if("outtimenotice".equals(action)){
			String  id=intent.getStringExtra("roomid");
			String title=intent.getStringExtra("title");
			String curRoomid=loginConfig.getCurrentRoomId();
			// An absent "roomid" extra arrives as null, which equals never matches, so it takes
			// the else branch.
			if(curRoomid.equals(id)){
				activitySupport.clealInfo(loginConfig);				
			}else{
				
				
				loginConfig.setRoomids("");
				dgjApplication.saveLoginConfig(loginConfig);
			}
		}
		
	
	}

	
	
	
	
}
