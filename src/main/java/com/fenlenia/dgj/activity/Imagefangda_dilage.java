/*
 * Shows a single image full-screen from the "url" intent extra, with a loading dialog that closes
 * after a fixed delay. When the extra is null or empty, a bundled drawable is shown instead, in a
 * square as wide as the screen and centered vertically. Any call to onClick closes the screen with
 * a slide animation.
 */
package com.fenlenia.dgj.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenlenia.dgj.view.ImageLoadingDialog;

import net.tsz.afinal.FinalBitmap;

public class Imagefangda_dilage extends Activity {

	ImageView iv_icon;
	String url="";
	private FinalBitmap fb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_xianshi);
		url=getIntent().getStringExtra("url");
		findview();
	}
	
	public void onClick(View v){
		finish();
		overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
	}

	/**
	 * Lint's NewApi check is suppressed because View.setBackground needs API 16.
	 */
	@SuppressLint("NewApi") private void findview() {
	
		iv_icon=(ImageView) findViewById(R.id.iv_imagexianshi);
		// Clears any background from the layout, so only the loaded image or the fallback drawable
		// below shows.
		iv_icon.setBackground(null);
		fb = FinalBitmap.create(this);
		// The placeholder shown in the view while FinalBitmap loads the real image.
		fb.configLoadingImage(R.drawable.icon_head);
		final ImageLoadingDialog dialog = new ImageLoadingDialog(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// The dialog is closed after 1500 ms whatever the load state; the load is not awaited.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				dialog.dismiss();
			}
		}, 1500);
		
		if (url!=null&& !url.equals("")) {
			fb.display(iv_icon,url);
		}else{
			
			iv_icon.setBackground(getResources().getDrawable(R.drawable.icon_head_pig));
			int W=getWindowManager().getDefaultDisplay().getWidth();
			int H=getWindowManager().getDefaultDisplay().getHeight();
			// The cast needs the view's parent to be a RelativeLayout, since topMargin is set
			// through these params.
			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) iv_icon.getLayoutParams();
			params.width=W;
			params.height=W;
			// Centers the square: with W=1080 and H=1920, topMargin = 960 − 540 = 420, so the
			// image fills rows 420 to 1500.
			params.topMargin=H/2-W/2;
			iv_icon.setLayoutParams(params);
		}
		
	}
}
