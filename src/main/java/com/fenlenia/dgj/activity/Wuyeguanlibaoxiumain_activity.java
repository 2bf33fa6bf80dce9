/*
 * Picks one of two submission layouts from the "int" extra: 1 gives the complaint layout, and any
 * other value or no extra gives the repair layout. The back control closes the screen with a
 * left-to-right slide.
 */
package com.fenlenia.dgj.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * 我要报修（Woyaobaoxiu_fragent）；extra "int" 为1时是我要投诉（WYtousu_fragment）
 */
public class Wuyeguanlibaoxiumain_activity extends FragmentActivity {
	/** 图片上传进度（百分比），0或100表示没有正在上传的图片 */
	public static int Uploaded = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getIntExtra("int", 0) == 1) {
			setContentView(R.layout.wuyeguanlitousumain_tijiao);
		} else {
			setContentView(R.layout.wuyeguanlibaoxiumain_tijiao);
		}
	}

	// 返回键
	public void LayoutOnclick(View v) {
		finish();
		// Called right after finish() so the exit uses the slide animation instead of the default
		// one.
		overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
	}
}
