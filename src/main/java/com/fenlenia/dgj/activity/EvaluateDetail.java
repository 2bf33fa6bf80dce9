/*
 * Shows two read-only evaluations, each with a star rating, time and text, taken from extras on
 * the launching Intent, together with the user's default house from the login config. A
 * ContacterReceiver listens for the "outtimenotice" broadcast from onCreate until onDestroy
 * unregisters it.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.receiver.ContacterReceiver;

public class EvaluateDetail extends ActivitySupport{
	private ImageView btn_back;
	private LoginConfig loginConfig;
	private ContacterReceiver receiver;
	private RatingBar ra_level1,ra_level2;
	private TextView  tv_time1,tv_time2,tv_content1,tv_content2,tv_house;
	private DGJApplication dgjApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluate_detail);
		dgjApplication=getDGJApplication();
		dgjApplication.addActivity(this);
		loginConfig=dgjApplication.getLoginConfig();

		// The receiver registered here is unregistered in onDestroy; the two calls must stay
		// paired.
		receiver=new ContacterReceiver(this, loginConfig);
		IntentFilter filter=new IntentFilter();
		filter.addAction("outtimenotice");
		registerReceiver(receiver, filter);

		findView();
		init();
	}
	protected void findView(){
		ra_level1=(RatingBar) findViewById(R.id.ra_repair_level1);
		ra_level2=(RatingBar) findViewById(R.id.ra_repair_level2);
		tv_time1=(TextView) findViewById(R.id.evaluate_time1);
		tv_time2=(TextView) findViewById(R.id.evaluate_time2);
		tv_content1=(TextView) findViewById(R.id.evaluate_content1);
		tv_content2=(TextView) findViewById(R.id.evaluate_content2);
		tv_house=(TextView) findViewById(R.id.curr_house);
		btn_back=(ImageView) findViewById(R.id.btn_evaluate_back);		
	}
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	protected void init(){
		tv_house.setText(loginConfig.getDefHouse());
		Intent intent=getIntent();
		// An empty rating string shows 0 stars, and "4.5" shows 4.5. A missing extra throws
		// NullPointerException, and non-numeric text throws NumberFormatException.
		ra_level1.setRating(intent.getStringExtra("level1").equals("")?0:Float.parseFloat(intent.getStringExtra("level1")));
		ra_level2.setRating(intent.getStringExtra("level2").equals("")?0:Float.parseFloat(intent.getStringExtra("level2")));
		tv_time1.setText(intent.getStringExtra("evaluateTime1"));
		tv_time2.setText(intent.getStringExtra("evaluateTime2"));
		tv_content1.setText(intent.getStringExtra("content1"));
		tv_content2.setText(intent.getStringExtra("content2"));

		// Back closes the screen with the slide-up animation used by the other screens.
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
			}
		});
	}
}
