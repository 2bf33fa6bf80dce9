/*
 * Shows the welcome layout for two seconds, then reads the LoginConfig held by the inherited
 * dgjApplication. When auto-login is on it hands off to LoginforAppTask; otherwise it opens
 * MyMainActivity and finishes.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.task.LoginforAppTask;

/**
 * 启动页：显示欢迎图片后，自动登录的用户重新登录，其他用户进入主界面
 */
public class WelcomeActivity extends ActivitySupport {

	/**
	 * Delay in milliseconds before the posted Runnable decides where to go; 2000 is two seconds.
	 */
	private static final long SPLASH_TIME = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				LoginConfig loginConfig = dgjApplication.getLoginConfig();
				if (loginConfig.isAutoLogin()) {
					// 登录任务自己打开下一个界面
					new LoginforAppTask(WelcomeActivity.this, loginConfig, handler).execute();
					// This branch skips finish(), so the welcome screen stays until the login task
					// moves on.
					return;
				}
				startActivity(new Intent(WelcomeActivity.this, MyMainActivity.class));
				finish();
			}
		}, SPLASH_TIME);
	}
}
