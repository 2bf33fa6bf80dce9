package com.fenlenia.dgj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * 启动页：显示欢迎图片后进入主界面
 */
public class WelcomeActivity extends Activity {

	private static final long SPLASH_TIME = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(WelcomeActivity.this, MyMainActivity.class));
				finish();
			}
		}, SPLASH_TIME);
	}
}
