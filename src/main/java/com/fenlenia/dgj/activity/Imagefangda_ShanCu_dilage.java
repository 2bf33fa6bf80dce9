/*
 * Full-screen view of one picture from the extra "url", with a delete button that removes picture
 * number "position" from the list that owns it and then closes. The removal goes through the
 * overridable delete hook, which here targets XiuGaiBaoXiu_activity; subclasses only change that
 * target.
 */
package com.fenlenia.dgj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import net.tsz.afinal.FinalBitmap;

/**
 * 修改报修里的图片大图：显示extra "url"，删除按钮删掉第 "position" 张后关闭；
 * 报修单、投诉单、修改投诉里的大图只是删除的去处不同
 */
public class Imagefangda_ShanCu_dilage extends Activity {
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagefangda_shanchu);
		// Defaults to 0 when absent, so a missing extra deletes the first picture.
		position = getIntent().getIntExtra("position", 0);
		FinalBitmap.create(this).display((ImageView) findViewById(R.id.iv_fangda_image),
				getIntent().getStringExtra("url"));
		findViewById(R.id.btn_fangda_shanchu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete(position);
				finish();
			}
		});
	}

	/** 删掉第position张图片 */
	protected void delete(int position) {
		XiuGaiBaoXiu_activity.delte(position);
	}

	// 点图片返回
	public void onClick(View v) {
		finish();
	}
}
