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
 * Tab screen with three tabs, each backed by a fragment declared in the layout. The arrays are
 * static, so every onCreate replaces what an earlier instance stored in them.
 */
public class WuyetousuActivity_listview extends FragmentActivity {
	public static Fragment[] fragments;
	public static TextView[] textViews;
	ImageView bubble2, bubble3, bubble4;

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
		// Four slots are allocated, but only indexes 0 to 2 are filled and read.
		textViews = new TextView[4];
		textViews[0] = (TextView) findViewById(R.id.tv_ggxx_title2);
		textViews[1] = (TextView) findViewById(R.id.tv_ggxx_title3);
		textViews[2] = (TextView) findViewById(R.id.tv_ggxx_title4);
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
		// resetlaybg reads textViews[0..2], so it has to run after the lookups above.
		resetlaybg();
		// The first tab starts selected, matching fragments[0], which setfragment shows.
		bubble2.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
		textViews[0].setTextColor(getResources().getColor(R.color.bg_titlebar));
	}

	public void setfragment() {
		fragments = new Fragment[3];
		fragments[0] = (Fragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_2);
		fragments[1] = (Fragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_3);
		fragments[2] = (Fragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_4);
		// Hides all three fragments and then shows one in the same transaction, so exactly one is
		// visible after the commit.
		getSupportFragmentManager().beginTransaction().hide(fragments[0])
				.hide(fragments[1]).hide(fragments[2]).show(fragments[0])
				.commit();
	}

	/**
	 * 重置标签背景为灰色
	 */
	private void setimagebutton() {
		bubble2.setBackgroundColor(getResources().getColor(R.color.huise));
		bubble3.setBackgroundColor(getResources().getColor(R.color.huise));
		bubble4.setBackgroundColor(getResources().getColor(R.color.huise));
	}

	/**
	 * 点击事件
	 * 
	 * @param v
	 */
	public void LayoutOnclick(View v) {
		// Every tab is reset to unselected first. An id other than the three tab layouts leaves
		// them all gray and the fragments unchanged.
		resetlaybg();
		setimagebutton();
		switch (v.getId()) {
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
		// The bound of 3 matches the three filled title slots. Raising it would reach the unfilled
		// fourth slot.
		for (int i = 0; i < 3; i++) {
			textViews[i].setTextColor(getResources().getColor(
					R.color.main_bottom_press));
		}
	}

}
