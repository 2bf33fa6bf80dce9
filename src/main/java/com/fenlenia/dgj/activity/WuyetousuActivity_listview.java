package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlenia.dgj.fragment.DCLbaoxiu_fragment;
import com.fenlenia.dgj.fragment.TSDCLtoushu_fragement;

/**
 * Tab screen with three tabs, each backed by a fragment declared in the layout, and two more
 * (全部, 已完成: fragments[3] and [4]). The arrays are static, so every onCreate replaces what an
 * earlier instance stored in them.
 */
public class WuyetousuActivity_listview extends FragmentActivity {
	public static Fragment[] fragments;
	public static TextView[] textViews;
	ImageView bubble1, bubble2, bubble3, bubble4, bubble5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.toushuliebiao_activity);
		settextview();
		setfragment();
	}

	View view_tousu;

	/**
	 * 初始化控件
	 */
	public void settextview() {
		textViews = new TextView[5];
		textViews[0] = (TextView) findViewById(R.id.tv_ggxx_title2);
		textViews[1] = (TextView) findViewById(R.id.tv_ggxx_title3);
		textViews[2] = (TextView) findViewById(R.id.tv_ggxx_title4);
		textViews[3] = (TextView) findViewById(R.id.tv_ggxx_title1);
		textViews[4] = (TextView) findViewById(R.id.tv_ggxx_title5);
		bubble1 = (ImageView) findViewById(R.id.im_wuyebaoxiu1);
		bubble5 = (ImageView) findViewById(R.id.im_wuyebaoxiu5);
		bubble2 = (ImageView) findViewById(R.id.im_wuyebaoxiu_tag_2);
		bubble3 = (ImageView) findViewById(R.id.im_wuyebaoxiu3);
		bubble4 = (ImageView) findViewById(R.id.im_wuyebaoxiu4);
		view_tousu = findViewById(R.id.ll_tousu_onclick);
		view_tousu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the isonResume flags of both fragment classes before the form screen is
				// opened.
				TSDCLtoushu_fragement.isonResume = false;
				DCLbaoxiu_fragment.isonResume = false;
				Intent intent = new Intent(WuyetousuActivity_listview.this,Wuyeguanlibaoxiumain_activity.class);
				intent.putExtra("int",1);
				startActivityForResult(intent, 100);
			}
		});
		setimagebutton();
		// resetlaybg reads textViews, so it has to run after the lookups above.
		resetlaybg();
		// The first tab starts selected, matching fragments[0], which setfragment shows.
		bubble2.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
		textViews[0].setTextColor(getResources().getColor(R.color.bg_titlebar));
	}

	public void setfragment() {
		fragments = new Fragment[5];
		fragments[0] = getSupportFragmentManager()
				.findFragmentById(R.id.fragment_2);
		fragments[1] = getSupportFragmentManager()
				.findFragmentById(R.id.fragment_3);
		fragments[2] = getSupportFragmentManager()
				.findFragmentById(R.id.fragment_4);
		fragments[3] = getSupportFragmentManager().findFragmentById(R.id.fragment_1);
		fragments[4] = getSupportFragmentManager().findFragmentById(R.id.fragment_5);
		// Hides all fragments and then shows one in the same transaction, so exactly one is
		// visible after the commit.
		getSupportFragmentManager().beginTransaction().hide(fragments[0])
				.hide(fragments[1]).hide(fragments[2]).hide(fragments[3]).hide(fragments[4]).show(fragments[0])
				.commit();
	}

	/**
	 * 重置标签背景为灰色
	 */
	private void setimagebutton() {
		bubble2.setBackgroundColor(getResources().getColor(R.color.huise));
		bubble3.setBackgroundColor(getResources().getColor(R.color.huise));
		bubble4.setBackgroundColor(getResources().getColor(R.color.huise));
		bubble1.setBackgroundColor(getResources().getColor(R.color.huise));
		bubble5.setBackgroundColor(getResources().getColor(R.color.huise));
	}

	/**
	 * 点击事件
	 * 
	 * @param v
	 */
	public void LayoutOnclick(View v) {
		// Every tab is reset to unselected first, and the 全部/已完成 fragments hidden.
		resetlaybg();
		setimagebutton();
		getSupportFragmentManager().beginTransaction().hide(fragments[3]).hide(fragments[4]).commit();
		switch (v.getId()) {
		case R.id.ll_wuyebaoxiu1:
		case R.id.ll_wuyebaoxiu5:
			int i = v.getId() == R.id.ll_wuyebaoxiu1 ? 3 : 4;
			getSupportFragmentManager().beginTransaction().hide(fragments[0])
					.hide(fragments[1]).hide(fragments[2]).show(fragments[i]).commit();
			(i == 3 ? bubble1 : bubble5).setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
			textViews[i].setTextColor(getResources().getColor(R.color.bg_titlebar));
			break;
		case R.id.ll_wuyebaoxiu_2:
			getSupportFragmentManager().beginTransaction().hide(fragments[0])
					.hide(fragments[1]).hide(fragments[2])
					.show(fragments[0]).commit();
			bubble2.setBackgroundColor(getResources().getColor(
					R.color.bg_titlebar));
			textViews[0].setTextColor(getResources().getColor(
					R.color.bg_titlebar));
			break;
		case R.id.ll_wuyebaoxiu3:
			getSupportFragmentManager().beginTransaction().hide(fragments[0])
					.hide(fragments[1]).hide(fragments[2])
					.show(fragments[1]).commit();
			bubble3.setBackgroundColor(getResources().getColor(
					R.color.bg_titlebar));
			textViews[1].setTextColor(getResources().getColor(
					R.color.bg_titlebar));
			break;
		case R.id.ll_wuyebaoxiu4:
			getSupportFragmentManager().beginTransaction().hide(fragments[0])
					.hide(fragments[1]).hide(fragments[2])
					.show(fragments[2]).commit();
			bubble4.setBackgroundColor(getResources().getColor(
					R.color.bg_titlebar));
			textViews[2].setTextColor(getResources().getColor(
					R.color.bg_titlebar));
			break;
		default:
			break;
		}
	}

	/**
	 * 重置标题文字颜色
	 */
	public void resetlaybg() {
		for (int i = 0; i < textViews.length; i++) {
			textViews[i].setTextColor(getResources().getColor(
					R.color.main_bottom_press));
		}
	}

}
