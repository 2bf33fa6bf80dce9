/*
 * Shows the user agreement as a web page loaded into a WebView, with a back control that closes
 * the screen by sliding it from left to right. findView runs before init because init loads the
 * page into webview and sets the click handler on im_back.
 */
package com.fenlenia.dgj.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.fenlenia.dgj.activity.ActivitySupport;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;

public class UserAgreement extends ActivitySupport {

	private LoginConfig loginConfig;
	private DGJApplication dgjApplication;

	private ImageView im_back;

	private ImageView im_home;
	
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);

		dgjApplication = getDGJApplication();
		loginConfig = dgjApplication.getLoginConfig();

		findView();
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	protected void findView() {
		im_back = (ImageView) findViewById(R.id.btn_home_back);
		webview = (WebView) findViewById(R.id.webview);
	}

	// 数据初始化
	protected void init() {
		// The address is fixed, so every creation of this screen loads the same page.
		webview.loadUrl("http://agreement.example/protocol.html");
		
		im_back.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				UserAgreement.this.finish();
				UserAgreement.this.overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
				
			}
		});

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back press finishes the activity; repeats from a held key are ignored,
		// and the method returns false either way.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			finish();
			overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
		}
		return false;
		
	}
}
