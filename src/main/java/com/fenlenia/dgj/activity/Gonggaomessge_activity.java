/*
 * Hosts two fragments from the layout, switched by two tab rows, and shows an unread-message count
 * bubble. The count comes from DBhelper under a key built from the current user name plus a fixed
 * suffix. onCreate reads that count, then setfragment() picks the start fragment, then findview()
 * caches the views into static arrays that LayoutOnclick and resetlaybg index into. Opening the
 * first tab resets the stored count to zero. findview() must run before any click or resetlaybg
 * call, since those arrays are filled only there.
 */
package com.fenlenia.dgj.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.db.DBhelper;

public class Gonggaomessge_activity extends FragmentActivity{
	/**
	 * Static, so these arrays are shared by every instance and outlive the activity; they are
	 * replaced on each findview() call.
	 */
	public static TextView[] textViews;
	public static ImageView[] ivmageviews;
	public static LinearLayout[] linearLayouts;
	/**
	 * Sized for three entries, but only indices 0 and 1 are ever filled.
	 */
	public static Fragment[] fragments;
	private TextView tv_messge;
	private int count=0;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		// Read before findview() so that onStart, which runs after onCreate, already has the count
		// to display.
		count= DBhelper.getint(DGJApplication.getInstance().getUserName()+"消息");
		setfragment();
		findview();
		
	}

	public  void setfragment(){
        FragmentManager fm;
        fm = getSupportFragmentManager();
        fragments=new Fragment[3];
        fragments[0] = fm.findFragmentById(R.id.fragment1);
        fragments[1] = fm.findFragmentById(R.id.fragment2);
        // Hides both fragments and then shows the second, so the screen always opens on
        // fragments[1] whatever the layout's default visibility was.
        fm.beginTransaction().hide(fragments[0]).hide(fragments[1]).show(fragments[1]).commit();
    } 
	
	@Override
	protected void onStart() {
		// tv_messge is assigned in findview() during onCreate, so this check only fails if the
		// layout lacks the bubble view.
		if (tv_messge!=null) {
			if (count>0) {
				tv_messge.setText(count+"");
				tv_messge.setVisibility(View.VISIBLE);
			}else{
				tv_messge.setVisibility(View.INVISIBLE);
			}
		}
		super.onStart();
	}

	/**
	 * Also sets the start-up highlight: after resetlaybg greys everything, textViews[0] and
	 * ivmageviews[1] get the title-bar color.
	 */
	private void findview() {
		tv_messge=(TextView) findViewById(R.id.tv_grxx_bubble);
		textViews = new TextView[2];
		textViews[1] = (TextView) this.findViewById(R.id.tv_grxx_title);
		textViews[0] = (TextView) this.findViewById(R.id.tv_ggxx_title);
		ivmageviews = new ImageView[2];
		linearLayouts = new LinearLayout[3];
		linearLayouts[0] = (LinearLayout) this.findViewById(R.id.lay1);
		linearLayouts[1] = (LinearLayout) this.findViewById(R.id.lay2);
		// 底部导航图标
		ivmageviews[0] = (ImageView) this.findViewById(R.id.im_tab_bottomline1);
		ivmageviews[1] = (ImageView) this.findViewById(R.id.im_tab_bottomline2);
		resetlaybg();
		textViews[0].setTextColor(getResources().getColor(R.color.bg_titlebar));
		ivmageviews[1].setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
	}
	
	
	
	public void LayoutOnclick(View v) {
		// Greys both tabs first, so only the colors applied in the chosen case remain highlighted.
		resetlaybg();
		switch (v.getId()) {
		case R.id.lay1:
				   // Opening this tab marks the messages as read: the count is zeroed both in
				   // memory and in DBhelper, so the bubble stays hidden on later onStart calls.
				   count=0;
			       DBhelper.setInfo(DGJApplication.getInstance().getUserName()+"消息", count);
			       tv_messge.setText("0");
					tv_messge.setVisibility(View.INVISIBLE);
					getSupportFragmentManager().beginTransaction().hide(fragments[0])
					.hide(fragments[1]).show(fragments[0]).commit();
			textViews[1].setTextColor(getResources().getColor(R.color.bg_titlebar));
			ivmageviews[0].setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
			break;
		case R.id.lay2:
			getSupportFragmentManager().beginTransaction().hide(fragments[0])
			.hide(fragments[1]).show(fragments[1]).commit();
			textViews[0].setTextColor(getResources().getColor(R.color.bg_titlebar));
			ivmageviews[1].setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
			break;
		}
	}
	

	public void resetlaybg() {
		// The bound 2 matches the two-entry textViews and ivmageviews arrays.
		for (int i = 0; i < 2; i++) {
			ivmageviews[i].setBackgroundColor(getResources()
					.getColor(R.color.huise));
			textViews[i].setTextColor(getResources().getColor(
					R.color.main_bottom_press));
		}
	}

	public void back(View view){
		finish();
		overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key finishes with the same slide animation as back().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
			return false;
		} 
		
		return super.onKeyDown(keyCode, event);

	}

}
