/*
 * Displays a full-size service image with a back button, and while open listens for new-message
 * and timeout broadcasts through a ContacterReceiver. onCreate registers the receiver before
 * finding views and loading the image, and onDestroy unregisters it, so the two calls must stay
 * paired. The back button and the hardware back key both close the screen with the same push-up
 * animation.
 */
package com.fenlenia.dgj.ui;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.fenlenia.dgj.activity.ActivitySupport;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.receiver.ContacterReceiver;
import com.fenlenia.dgj.util.ImageUtil;

public class ServiceActivity extends ActivitySupport {

	private LoginConfig loginConfig;
	private DGJApplication dgjApplication;

	private Bitmap bitmap;

	private ImageView im_life;
	
	
	private ImageView im_back;
	
	// 消息接收
	private ContacterReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);
		
		dgjApplication = getDGJApplication();
		loginConfig = dgjApplication.getLoginConfig();

		// Listens for two actions, roster.newmessage and outtimenotice; the receiver is given this
		// activity and the current login config.
		receiver = new ContacterReceiver(ServiceActivity.this, loginConfig);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("roster.newmessage");
		intentFilter.addAction("outtimenotice");
		registerReceiver(receiver, intentFilter);
		
		// findView must run before init, because init uses im_life and im_back.
		findView();
		init();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
		
	}

	protected void findView() {
		im_life = (ImageView) findViewById(R.id.im_service_desc);
		im_back = (ImageView)findViewById(R.id.btn_service_back);
		
	}

	// 数据初始化
	protected void init() {
		bitmap = ImageUtil.readBitMap(this, R.drawable.icon_main_service);
		im_life.setScaleType(ImageView.ScaleType.FIT_XY);
		im_life.setImageBitmap(bitmap);
		im_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first press is handled, so a key held down and repeating does not call finish
		// again; every key returns false without calling super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			finish();
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);		
		}
		return false;
		
	}
}
