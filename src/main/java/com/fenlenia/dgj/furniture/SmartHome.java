/*
 * Shows one image stretched to fill its view, with a back button and the hardware back key both
 * closing the screen using a left-to-right slide.
 */
package com.fenlenia.dgj.furniture;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.fenlenia.dgj.activity.ActivitySupport;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.ImageUtil;

/**
 * 智能家居
 */
public class SmartHome extends ActivitySupport {
	private Bitmap bitmap;

	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;
	private ImageView im_home;
	private ImageView  im_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_home);
		this.dgjApplication = getDGJApplication();
		this.loginConfig = dgjApplication.getLoginConfig();
		
		// findView has to run first, because init sets the bitmap and the click listener on the
		// views it looks up.
		findView();
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	protected void findView() {
		im_home = (ImageView) findViewById(R.id.im_home_desc);		
		im_back = (ImageView) findViewById(R.id.btn_home_back);
	}

	

	protected void init() {
		bitmap=ImageUtil.readBitMap(this, R.drawable.icon_main_home);
		im_home.setScaleType(ImageView.ScaleType.FIT_XY);
		im_home.setImageBitmap(bitmap);
		im_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				finish();
				// Called right after finish so the closing screen uses these slides instead of the
				// default transition.
				overridePendingTransition(R.anim.from_left_to_right_in,
						R.anim.from_left_to_right_out);
			}
		});
	}	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.from_left_to_right_in,
					R.anim.from_left_to_right_out);
		}
		// Returning false leaves the key event unconsumed, so the framework's own back handling
		// still runs after this one.
		return false;
	}


}
