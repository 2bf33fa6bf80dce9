/*
 * Shows the shop description image stretched to fill its ImageView; init finds the view and
 * decodes the drawable in one step after the layout is set.
 */
package com.fenlenia.dgj.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.fenlenia.dgj.activity.ActivitySupport;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.ImageUtil;

public class Shopping extends ActivitySupport {

	private LoginConfig loginConfig;
	private DGJApplication dgjApplication;

	private Bitmap bitmap;

	private ImageView im;

	private ImageView im_back;

	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping);

		dgjApplication = getDGJApplication();
		loginConfig = dgjApplication.getLoginConfig();
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	// 数据初始化
	protected void init() {
		// Works only after setContentView in onCreate, since the view comes from
		// activity_shopping.
		im = (ImageView)findViewById(R.id.im_shop_desc);
		bitmap = ImageUtil
				.readBitMap(this, R.drawable.icon_main_shop);
		// FIT_XY stretches the bitmap to the view's bounds in both directions and ignores its
		// aspect ratio.
		im.setScaleType(ImageView.ScaleType.FIT_XY);
		im.setImageBitmap(bitmap);
		
	}
}
