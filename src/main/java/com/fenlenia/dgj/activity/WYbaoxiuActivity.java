/*
 * A TabActivity with two intent-backed tabs: "A_TAB" runs WuyebaoxiuActivity and "B_TAB" runs
 * WuyetousuActivity_listview. Two TextViews on a RadioGroup background switch between them. A
 * click swaps the background drawable and the text colours, then changes tabs. onCreate calls
 * findview before setupIntent because setupIntent attaches listeners to the views findview looks
 * up. All clicks are ignored while AndroidTool.isFastDoubleClick() reports a rapid repeat.
 */
package com.fenlenia.dgj.activity;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenlenia.dgj.util.AndroidTool;

public class WYbaoxiuActivity extends TabActivity implements View.OnClickListener{

	private TabHost mTabHost;
	private Intent mAIntent;
	private Intent mBIntent;

	private TextView tv_baoxiu,tv_tousu;
	private RadioGroup rg_wybx;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wuyebaoxiumain_activity);
		findview();
		this.setupIntent();
	}
	private void findview() {
		rg_wybx= (RadioGroup) findViewById(R.id.rg_wybs_bg);
		tv_baoxiu=                   (TextView) findViewById(R.id.tv_wybx);
		tv_tousu=                  (TextView) findViewById(R.id.tv_wyts);
	}

	private void setupIntent() {
		tv_baoxiu.setOnClickListener(this);
		tv_tousu.setOnClickListener(this);
		// getTabHost returns the TabHost from the layout set in onCreate, so setContentView has to
		// come first.
		this.mTabHost = this.getTabHost();  

		this.mAIntent = new Intent(this, WuyebaoxiuActivity.class);
		this.mBIntent = new Intent(this, WuyetousuActivity_listview.class);

		this.mTabHost.addTab(buildTabSpec("A_TAB", R.string.title_activity_home, R.drawable.ic_home001_normal,
				this.mAIntent));
		this.mTabHost.addTab(buildTabSpec("B_TAB", R.string.title_activity_message, R.drawable.ic_home002_normal,
				this.mBIntent));
	}
	/**
	 * The label comes from a string resource and the icon from a drawable resource; content is an
	 * Intent, so each tab hosts a whole activity.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, Intent content) {  
		return this.mTabHost.newTabSpec(tag)
				.setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
				.setContent(content);
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onClick(View v) {
		if(!AndroidTool.isFastDoubleClick()){
			switch (v.getId()) {
			case R.id.fanhui_iv:
				finish();
				overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);//左到右进入的动画
				break;
			case R.id.tv_wybx:
				// btn_switch_right draws the left option as selected, and the bg_titlebar colour
				// marks the active label.
				rg_wybx.setBackgroundResource(R.drawable.btn_switch_right);
				tv_tousu.setTextColor(getResources().getColor(R.color.white));
				tv_baoxiu.setTextColor(getResources().getColor(R.color.bg_titlebar));
				this.mTabHost.setCurrentTab(0);  
				this.mTabHost.setCurrentTabByTag("A_TAB");
				break;
			case R.id.tv_wyts:
				rg_wybx.setBackgroundResource(R.drawable.btn_switch_left);
				tv_tousu.setTextColor(getResources().getColor(R.color.bg_titlebar));
				tv_baoxiu.setTextColor(getResources().getColor(R.color.white));
				this.mTabHost.setCurrentTab(1);  
				this.mTabHost.setCurrentTabByTag("B_TAB");
				break;
			case R.id.wybx_add:
				Intent intent = new Intent();
				intent.setClass(this, HuJiaoZhongXin_activity.class);
				startActivity(intent);
				// Opens the call centre screen with a right-to-left slide, the mirror of the back
				// animation.
				this.overridePendingTransition(R.anim.from_right_to_left_in, R.anim.from_right_to_left_out);
			break;
			default:
				break;
			}
		}


	}

}
