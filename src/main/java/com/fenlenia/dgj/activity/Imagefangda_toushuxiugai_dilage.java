package com.fenlenia.dgj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import net.tsz.afinal.FinalBitmap;

/**
 * 修改投诉里的图片大图：显示extra "url"，删除按钮删掉第 "position" 张后关闭
 */
public class Imagefangda_toushuxiugai_dilage extends Activity {
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagefangda_shanchu);
		position = getIntent().getIntExtra("position", 0);
		FinalBitmap.create(this).display((ImageView) findViewById(R.id.iv_fangda_image),
				getIntent().getStringExtra("url"));
		findViewById(R.id.btn_fangda_shanchu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tousuxiugai_activity.amp(position);
				finish();
			}
		});
	}

	// 点图片返回
	public void onClick(View v) {
		finish();
	}
}
