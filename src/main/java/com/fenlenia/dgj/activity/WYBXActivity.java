/*
 * A repair screen that pairs three fragments in a ViewPager with three ActionBar tabs, so
 * selecting a tab moves the pager and swiping moves the tab. onCreate registers the activity with
 * DGJApplication, reads its LoginConfig and registers Receiver for "roster.newmessage" and
 * "outtimenotice". onDestroy unregisters the receiver. On a new message, Receiver refreshes the
 * query fragment when the title matches. On an expiry notice for the current room it blanks the
 * owner fields and restarts MyMainActivity. Otherwise it clears the stored room ids.
 */
package com.fenlenia.dgj.activity;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.fragment.BXCXFragment;
import com.fenlenia.dgj.fragment.BXSQFragment;
import com.fenlenia.dgj.fragment.ZDXXFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WYBXActivity  extends  FragmentActivity implements ActionBar.TabListener {

	private TextView tv_house;
	private LoginConfig loginConfig;
	private ViewPager viewPager;
	private FragmentManager fManager;
	private FragmentTransaction fTransaction; 
	private ActionBar actionBar;
	private List<Fragment> frags;
	private Fragment v1,v2;
	private SharedPreferences preferences;
	private DGJApplication dgjApplication;
	private Receiver receiver ;
	private List<HashMap<String, Object>> otherRepairs=null;
	private String rooms[]=null;

	/**
	 * Reads frags lazily, so findView has to fill the list before setAdapter at the end of
	 * onCreate.
	 */
	FragmentPagerAdapter pagerAdapter=new FragmentPagerAdapter(getSupportFragmentManager()){

		@Override
		public Fragment getItem(int position) {
			return frags.get(position);
		}

		@Override
		public int getCount() {
			return frags.size();
		}

	}; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_wybx);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		actionBar = getActionBar();
		dgjApplication=(DGJApplication) getApplication();
		dgjApplication.addActivity(this);
		// The "roomids" key of this preferences file is rewritten by Receiver when a room grant
		// expires.
		preferences = getSharedPreferences("eim_login_set", MODE_PRIVATE);
		loginConfig = dgjApplication.getLoginConfig();
		//注册广播接收器
		receiver = new Receiver();  
		IntentFilter filter = new IntentFilter();  
		filter.addAction("roster.newmessage");  
		filter.addAction("outtimenotice");  
		// The registration lasts until onDestroy, so broadcasts reach Receiver even while the
		// activity is paused.
		registerReceiver(receiver, filter); 

		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(null);
		actionBar.setDisplayHomeAsUpEnabled(true);//为ActionBar的home图标添加一个向左的返回箭头  
		actionBar.setDisplayShowTitleEnabled(false);//ActionBar 不显示标题  
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);//不显示logo图标  
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		actionBar.setDisplayShowCustomEnabled(false);
		fManager = getFragmentManager();

		fTransaction = fManager.beginTransaction(); 
		// Must run before setAdapter, because the adapter reads frags, and before tv_house.setText
		// at the end of onCreate.
		findView();
		fTransaction.commit();

		// 指定actionBar的导航模式为标签  
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);  
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.head_bg));//设置ActionBar的背景  
		// Tab order matches frags order (apply, query, ZDXX), so tab.getPosition() maps directly
		// to a pager index.
		actionBar.addTab(actionBar.newTab().setText(R.string.bxsq).setTabListener(this));  
		actionBar.addTab(actionBar.newTab().setText(R.string.bxcx).setTabListener(this));   
		actionBar.addTab(actionBar.newTab().setText(R.string.zdxx).setTabListener(this));
		viewPager.setAdapter(pagerAdapter); 
		viewPager.setOnPageChangeListener(new  ViewPager.SimpleOnPageChangeListener() {
			//对于ViewPager而言 当ViewPager的滑动发生改变时同时要将ActionBAr中的Tab的index也要更改  

			@Override  
			public void onPageSelected(int position) {  
				actionBar.setSelectedNavigationItem(position);//当ViewPager的此表发生改变时设置actionBar的tab的index  
			}  
		});
		if("".equals(loginConfig.getRoomids())){
			rooms = loginConfig.getRoomids().split("\\|");
		}
		tv_house.setText(loginConfig.getDefHouse());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, matching the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void findView() {
		tv_house = (TextView) findViewById(R.id.current_house);
		frags=new ArrayList<Fragment>();
		v1=new BXSQFragment();
		v2=new BXCXFragment();
		frags.add(v1); 
		frags.add(v2); 
		frags.add(new ZDXXFragment());
	}


	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());//当tab内容发生改变时设置ViewPager显示的内容  
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The push-up animations replace the default exit transition.
			finish();
			this.overridePendingTransition(R.anim.push_up_in,
					R.anim.push_up_out);
			return true;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart() {
		System.out.println("wwwwwwwwwwwWYBXActivityonRestart");
		super.onRestart();
	}

	//清除业主信息
	protected void clealInfo(LoginConfig loginConfig) {
		loginConfig.setCurrentRoomId("");
		loginConfig.setRole("");

		loginConfig.setCellname("");
		loginConfig.setCurrentCellId("");
		loginConfig.setDefHouse("");
		loginConfig.setRoomids("");
		dgjApplication.saveLoginConfig(loginConfig);
		//重新启动应用程序
		Intent intent = new Intent(this, MyMainActivity.class);  
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		startActivity(intent);
	}

	//定义内部的广播接收器
	class Receiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("roster.newmessage".equals(action)){

				String title = intent.getStringExtra("title");
				// Only this title triggers a refresh: v2 is the BXCXFragment page, and calling its
				// onResume directly reruns whatever it does on resume. Other titles still show the
				// toast.
				if("报修进度".equals(title)){
					v2.onResume();

				}
				Toast.makeText(context, "您有一条新的未读消息，请注意查看哟！", Toast.LENGTH_SHORT).show();
			}else if("outtimenotice".equals(action)){
				String id = intent.getStringExtra("roomid");
				String curRoomid=loginConfig.getCurrentRoomId();
				//提醒并且退出房间
				if(curRoomid.equals(id)){
					Toast.makeText(context, "您当前的房间使用权限已过期，将被无情得赶出该房间", Toast.LENGTH_SHORT).show();
					clealInfo(loginConfig);
				}else{//无情的从房间集合中踢出，不予与理睬
					Toast.makeText(context, "你有房间授权期限截止，将被无情得赶出该房间，请联系户主重新授权", Toast.LENGTH_SHORT).show();	
					// Clears every stored room id, not just the expired one, and writes the change
					// both to the preferences file and to the application's LoginConfig.
					loginConfig.setRoomids("");
					preferences.edit().putString("roomids", loginConfig.getRoomids()).commit();
					dgjApplication.saveLoginConfig(loginConfig);
				}
			}


		}}
}
