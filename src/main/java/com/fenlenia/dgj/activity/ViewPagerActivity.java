/*
 * A four-page screen whose header has four tab labels and a sliding underline image. onCreate runs
 * InitWidth first, to measure the screen and work out where the underline sits for each tab. It
 * then binds the labels to page indices and fills the ViewPager with four fragments. Tapping a
 * label or swiping selects a page, and MyOnPageChangeListener then slides the underline from the
 * previous tab to the new one and swaps the label colours. currIndex is the shared record of the
 * last selected page, and position_one to position_three are the target x offsets.
 */
package com.fenlenia.dgj.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlenia.dgj.fragment.BXCXFragment;
import com.fenlenia.dgj.fragment.BXSQFragment;
import com.fenlenia.dgj.fragment.SQCXFragment;
import com.fenlenia.dgj.fragment.SQFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ViewPagerActivity extends FragmentActivity{
	private static final String TAG="MainActivity";
	private ArrayList<Fragment> fragmentsList;
	private ImageView ivBottomLine;
	private TextView tv_tab_1 ,tv_tab_2,tv_tab_3,tv_tab_4;
	/**
	 * currIndex starts at 0 because the pager opens on page 0, so the first selection animates
	 * from tab 0.
	 */
	private int bottomLineWidth,currIndex = 0,offset = 0;;
	private int position_one,position_two, position_three;

	private ViewPager mPager;//页卡内容
	private Resources resources;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature ( Window.FEATURE_NO_TITLE );//去掉标题栏  
		this.setContentView(R.layout.activity_view_pager);
		resources = getResources();
		
		InitWidth();
		InitTextView();
		InitViewPager();
	}

	/** 
	 * 初始化头标 
	 */  
	private void InitTextView() {
		tv_tab_1 = (TextView) findViewById(R.id.tv_tab_1);  
		tv_tab_2 = (TextView) findViewById(R.id.tv_tab_2);  
		tv_tab_3 = (TextView) findViewById(R.id.tv_tab_3);  
		tv_tab_4 = (TextView) findViewById(R.id.tv_tab_4);  

		// Each listener's index is the position of its page in fragmentsList, so label n opens
		// fragment n.
		tv_tab_1.setOnClickListener(new MyOnClickListener(0));  
		tv_tab_2.setOnClickListener(new MyOnClickListener(1));
		tv_tab_3.setOnClickListener(new MyOnClickListener(2));
		tv_tab_4.setOnClickListener(new MyOnClickListener(3));
	}

	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager1);
		fragmentsList = new ArrayList<Fragment>();
		BXCXFragment bxfFragment = new BXCXFragment();
		BXSQFragment bxsqFragment = new BXSQFragment();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userid", "阿杰");
		map.put("age", 23);
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("userid", "demo_user");
		map2.put("age", 24);
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("userid", "小明");
		map3.put("age", 25);
		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("userid", "user.example");
		map4.put("age", 26);
		
		// List order is the page order; the header labels and the switch in onPageSelected assume
		// exactly these four positions.
		fragmentsList.add(bxfFragment);  
		fragmentsList.add(bxsqFragment);  
		fragmentsList.add(new SQFragment());
		fragmentsList.add(new SQCXFragment());

		// getItem hands back the prebuilt instance for a position; FragmentPagerAdapter asks for
		// it only when that page's fragment is not yet held by the fragment manager.
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragmentsList.get(position);
			}

			@Override
			public int getCount() {
				return fragmentsList.size();
			}
		});
		// Registered after setAdapter; tab clicks and swipes both end up in this listener.
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/** 
	 * 初始化动画 
	 */  
	private void InitWidth() {
		ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);  
		// This reads the width declared in the layout, so the underline needs a fixed pixel width;
		// match_parent or wrap_content would give -1 or -2 here.
		bottomLineWidth= ivBottomLine.getLayoutParams().width;
		Log.d(TAG, "cursor imageview width="+bottomLineWidth );

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// For a 1080-pixel screen and a 100-pixel line, a quarter is 270, so offset = (270 - 100)
		// / 2 = 85.
		offset = (int) (((double)screenW/4-bottomLineWidth)/2);
		Log.i(TAG, "offset="+offset);
		// Each tab is a quarter of the screen wide, so with 1080 pixels the positions are 270, 540
		// and 810.
		position_one = (int) ((double)screenW / 4);  
		position_two =position_one*2;
		position_three=position_one*3;
	}

	/** 
	 * 头标点击监听 
	 */  
	public class MyOnClickListener implements View.OnClickListener {  
		private int index = 0;  

		public MyOnClickListener(int i) {  
			index = i;  
		}  

		public void onClick(View v) {  
			// If index differs from the current page, the pager reports the change to
			// MyOnPageChangeListener.
			mPager.setCurrentItem(index);  

		}  

	};  
	/** 
	 * 页卡切换监听 
	 */  

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {  
		@Override  
		public void onPageSelected(int index) {  

			Animation animation = null;  
			// TranslateAnimation deltas are relative to the underline's laid-out spot under tab 0.
			// Moving from page 1 to page 3 therefore animates x from 270 to 810. The previous
			// label turns lightgray and the new one turns white.
			switch (index) {  
			case 0:  
				if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, 0, 0, 0);
					tv_tab_2.setTextColor(resources.getColor(R.color.lightgray));  
				}else if (currIndex == 2) {  
					animation = new TranslateAnimation(position_two, 0, 0, 0);
					tv_tab_3.setTextColor(resources.getColor(R.color.lightgray));
				}else if(currIndex == 3){
					animation = new TranslateAnimation(position_three, 0, 0, 0);
					tv_tab_4.setTextColor(resources.getColor(R.color.lightgray));
				}
				tv_tab_1.setTextColor(resources.getColor(R.color.white));
				break;  
			case 1:  
				if (currIndex == 0) {
					animation = new TranslateAnimation(0, position_one, 0, 0);
					tv_tab_1.setTextColor(resources.getColor(R.color.lightgray));
				}else if (currIndex == 2) {  
					animation = new TranslateAnimation(position_two, position_one, 0, 0);
					tv_tab_3.setTextColor(resources.getColor(R.color.lightgray));
				}
				else if(currIndex == 3){
					animation = new TranslateAnimation(position_three, position_one, 0, 0);
					tv_tab_4.setTextColor(resources.getColor(R.color.lightgray));
				}
				tv_tab_2.setTextColor(resources.getColor(R.color.white)); 
				break;  
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(0, position_two, 0, 0);
					tv_tab_1.setTextColor(resources.getColor(R.color.lightgray));
				}else if (currIndex == 1) {  
					animation = new TranslateAnimation(position_one, position_two, 0, 0);
					tv_tab_2.setTextColor(resources.getColor(R.color.lightgray));
				}
				else if(currIndex == 3){
					animation = new TranslateAnimation(position_three, position_two, 0, 0);
					tv_tab_4.setTextColor(resources.getColor(R.color.lightgray));
				}
				tv_tab_3.setTextColor(resources.getColor(R.color.white));
				break;  
			case 3:
				if (currIndex == 0) {
					animation = new TranslateAnimation(0, position_three, 0, 0);
					tv_tab_1.setTextColor(resources.getColor(R.color.lightgray));
				}else if (currIndex == 1) {  
					animation = new TranslateAnimation(position_one, position_three, 0, 0);
					tv_tab_2.setTextColor(resources.getColor(R.color.lightgray));
				}
				else if(currIndex == 2){
					animation = new TranslateAnimation(position_two, position_three, 0, 0);
					tv_tab_3.setTextColor(resources.getColor(R.color.lightgray));
				}
				tv_tab_4.setTextColor(resources.getColor(R.color.white));
				break;  
			}  
			// Saved before the animation starts so the next selection knows which tab to slide
			// from and which label to gray.
			currIndex = index;
			animation.setDuration(300);  
			ivBottomLine.startAnimation(animation);  
		}  

		@Override  
		public void onPageScrolled(int arg0, float arg1, int arg2) {  

		}  

		@Override  
		public void onPageScrollStateChanged(int arg0) {  

		}  
	}  

}
