/*
 * Hosts five list fragments declared in the layout and switches between them as tabs. onCreate
 * collects the tab titles, the indicator images and the fragments into three parallel arrays
 * indexed 0 to 4. LayoutOnclick maps the clicked tab layout to its index, and show hides every
 * fragment and recolours every tab before showing the chosen one in a single transaction. The
 * header button opens the submission screen for a result, clearing DCLbaoxiu_fragment.isonResume
 * first.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlenia.dgj.fragment.DCLbaoxiu_fragment;

/**
 * 物业报修列表：全部、待处理、处理中、已处理、已完成五个标签，每个标签是布局里的一个fragment
 */
public class WuyebaoxiuActivity extends FragmentActivity {
	/**
	 * fragments, textViews and bubbles are parallel arrays: index i in each belongs to the same
	 * tab. Their order must match the ids array below and the tabs array in LayoutOnclick.
	 */
	private Fragment[] fragments;
	private TextView[] textViews;
	private ImageView[] bubbles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wuyebaoxiuxianshi_activity);
		textViews = new TextView[] { (TextView) findViewById(R.id.tv_wybx_title1),
				(TextView) findViewById(R.id.tv_wybx_title2), (TextView) findViewById(R.id.tv_wybx_title3),
				(TextView) findViewById(R.id.tv_wybx_title4), (TextView) findViewById(R.id.tv_wybx_title5) };
		bubbles = new ImageView[] { (ImageView) findViewById(R.id.im_wybx1), (ImageView) findViewById(R.id.im_wybx2),
				(ImageView) findViewById(R.id.im_wybx3), (ImageView) findViewById(R.id.im_wybx4),
				(ImageView) findViewById(R.id.im_wybx5) };
		int[] ids = { R.id.fragment_qb, R.id.fragment_dcl, R.id.fragment_clz, R.id.fragment_ycl, R.id.fragment_ywc };
		fragments = new Fragment[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// Fragments are looked up, not created, so each id must name a fragment declared in
			// wuyebaoxiuxianshi_activity; a missing one leaves a null entry.
			fragments[i] = getSupportFragmentManager().findFragmentById(ids[i]);
		}
		findViewById(R.id.ll_baoxiu_onclick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 新报修提交后待处理列表在onResume里重新加载
				DCLbaoxiu_fragment.isonResume = false;
				Intent intent = new Intent(WuyebaoxiuActivity.this, Wuyeguanlibaoxiumain_activity.class);
				// Request code 100.
				startActivityForResult(intent, 100);
			}
		});
		// Tab 0, the full list, is shown first.
		show(0);
	}

	/** 标签点击 */
	public void LayoutOnclick(View v) {
		// Tab layout ids in the same order as the fragment ids. A view whose id matches none of
		// them changes nothing.
		int[] tabs = { R.id.ll_wuyebaoxiu1, R.id.ll_wuyebaoxiu2, R.id.ll_wuyebaoxiu3, R.id.ll_wuyebaoxiu4,
				R.id.ll_wuyebaoxiu5 };
		for (int i = 0; i < tabs.length; i++) {
			if (v.getId() == tabs[i]) {
				show(i);
			}
		}
	}

	/**
	 * index must be 0 to 4. Each tab is coloured bg_titlebar when selected; otherwise its text
	 * uses main_bottom_press and its bubble uses huise. Example: show(2) hides all five fragments,
	 * highlights the third tab and shows fragment_clz, all in one commit.
	 */
	private void show(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			ft.hide(fragments[i]);
			textViews[i].setTextColor(getResources().getColor(i == index ? R.color.bg_titlebar : R.color.main_bottom_press));
			bubbles[i].setBackgroundColor(getResources().getColor(i == index ? R.color.bg_titlebar : R.color.huise));
		}
		ft.show(fragments[index]).commit();
	}
}
