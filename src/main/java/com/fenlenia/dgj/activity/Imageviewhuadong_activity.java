/*
 * Swipeable full-screen gallery over the string list in the extra "image", opened at index "code"
 * (default 0). Each page is a plain ImageView built on demand and loaded through FinalBitmap;
 * tapping it closes the activity. ViewPager keeps only nearby pages alive, so instantiateItem adds
 * the very view object that destroyItem later removes.
 */
package com.fenlenia.dgj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * 滑动查看图片：extra "image" 是图片地址列表，从第 "code" 张开始，点击图片返回
 */
public class Imageviewhuadong_activity extends Activity {
	private ViewPager vp_image;
	private List<String> list_image;
	private FinalBitmap fb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huadongimageview);
		list_image = getIntent().getStringArrayListExtra("image");
		// A missing extra becomes an empty list, so getCount returns 0 instead of throwing.
		if (list_image == null) {
			list_image = new ArrayList<String>();
		}
		fb = FinalBitmap.create(this);
		vp_image = (ViewPager) findViewById(R.id.vp_huadong);
		vp_image.setAdapter(new ImageAdapter());
		vp_image.setCurrentItem(getIntent().getIntExtra("code", 0));
	}

	class ImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return list_image.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv_image = new ImageView(Imageviewhuadong_activity.this);
			iv_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// Pages are rebuilt whenever ViewPager asks again, so a revisited image is loaded anew
			// through FinalBitmap.
			fb.display(iv_image, list_image.get(position));
			container.addView(iv_image);
			return iv_image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
