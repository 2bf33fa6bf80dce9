/*
 * Shows the user's bills in two pull-to-refresh lists, unpaid (state "0") and paid (state "1"),
 * and two tab layouts switch between them. payState records the visible tab. It is sent to the
 * bill list endpoint and also picks which of the two row lists a response is written into.
 * QueryBillTask runs behind a progress dialog and appends rows, and is started only when the
 * target list is empty; refreshTask runs on a pull, or after BillDetail returns result 1000, and
 * replaces the list. Both tasks turn JSON objects into HashMap rows, sort them with sortClass and
 * notify the matching BillListAdapter, which draws the rows and opens BillDetail on a tap.
 */
package com.fenlenia.dgj.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.ui.RefreshableHelper;
import com.fenlenia.dgj.ui.RefreshableListView;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BillList extends ActivitySupport {


	private LinearLayout im_back;
	private ImageView img_photo;
	
	
	/**
	 * Row lists for the unpaid and paid tabs. Each adapter keeps a reference to one of these
	 * lists, so they are changed in place with clear and add; assigning a new list to either field
	 * would leave its adapter showing the old one.
	 */
	private List<HashMap<String,Object>> bill_noLists=new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String,Object>> bill_Lists=new ArrayList<HashMap<String, Object>>();
	
	private LinearLayout layout_nopay;//未缴布局 
	private LinearLayout layout_pay;//已缴布局 
	private View view_nopay;
	private View view_pay;
	private TextView tv_nopay;
	private TextView tv_pay;
	
	/**
	 * "0" while the unpaid tab is shown and "1" for the paid tab; the tab listeners and both tasks
	 * compare against these exact strings.
	 */
	private String payState="0";
	
	private RefreshableListView refreshableView_nopay;
	private RefreshableListView refreshableView_pay;
	
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;
	private CustomProgressDialog cpd;
	private BillListAdapter billAdaper;
	private BillListAdapter billAdaper_NO;
	
	/**
	 * Sent as the page and limit parameters; neither is changed in this class, so every request
	 * asks for page 0 with up to 30 rows.
	 */
	private int pageIndex=0;
	private int pageLimit=30;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill);
		// The application and login config are fetched before findView and init because the tasks
		// started from init read loginConfig for the token and username.
		dgjApplication = this.getDGJApplication();
		dgjApplication.addActivity(this);
		loginConfig = dgjApplication.getLoginConfig();
		// findView must run first, since init attaches listeners and adapters to the views it
		// looks up.
		findView();
		init();
		
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	protected void findView() {
		
		im_back=(LinearLayout)findViewById(R.id.im_billList_back);
		img_photo = (ImageView) findViewById(R.id.img_photo);
		
		layout_nopay=(LinearLayout)findViewById(R.id.bill_nopay_layout);
		layout_pay=(LinearLayout)findViewById(R.id.bill_pay_layout);
		view_nopay=findViewById(R.id.bill_nopay_view);
		view_pay=findViewById(R.id.bill_pay_view);
		tv_pay=(TextView)findViewById(R.id.bill_pay_text);
		tv_nopay=(TextView)findViewById(R.id.bill_nopay_text);
		
		refreshableView_nopay = (RefreshableListView) findViewById(R.id.bill_refreshview_nopay);
		refreshableView_pay = (RefreshableListView) findViewById(R.id.bill_refreshview_pay);
		
	}

	protected void init() {
		// Starts on the unpaid tab, so the first QueryBillTask at the end of init loads unpaid
		// bills.
		payState="0";
		
		im_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// overridePendingTransition is called right after finish so that the left-to-right
				// animation applies to this close.
				finish();
				BillList.this.overridePendingTransition(R.anim.from_left_to_right_in,
						R.anim.from_left_to_right_out);
			}
			
		});		
		img_photo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BillList.this, HuJiaoZhongXin_activity.class);
				startActivity(intent);
				BillList.this.overridePendingTransition(
						R.anim.from_right_to_left_in,
						R.anim.from_right_to_left_out);
			}
		});

		// Acts only when the paid tab is current. The unpaid indicator and label take bg_titlebar,
		// the paid ones turn grey, and the unpaid list is shown. Rows already loaded are only
		// redrawn; an empty list starts a QueryBillTask. payState is set before the task starts
		// because the task reads it for the state parameter and the target list.
		layout_nopay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(payState.equals("1")){
					view_nopay.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
					view_pay.setBackgroundColor(getResources().getColor(R.color.huise));
					tv_nopay.setTextColor(getResources().getColor(R.color.bg_titlebar));
					tv_pay.setTextColor(getResources().getColor(R.color.main_bottom_press));
					
					refreshableView_nopay.setVisibility(View.VISIBLE);
					refreshableView_pay.setVisibility(View.GONE);
					
					payState="0";
					if(bill_noLists.size()>0){
						billAdaper_NO.notifyDataSetChanged();
					}else{
						if(validateInternet()){
							QueryBillTask qTask = new QueryBillTask();
							qTask.execute();
						}
					}
				}
			}
		});
		// Mirror of the unpaid tab handler: acts only from the unpaid tab, shows the paid list and
		// sets payState to "1" before any load.
		layout_pay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(payState.equals("0")){
					view_nopay.setBackgroundColor(getResources().getColor(R.color.huise));
					view_pay.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
					tv_nopay.setTextColor(getResources().getColor(R.color.main_bottom_press));
					tv_pay.setTextColor(getResources().getColor(R.color.bg_titlebar));
					
					refreshableView_nopay.setVisibility(View.GONE);
					refreshableView_pay.setVisibility(View.VISIBLE);
					
					payState="1";
					if(bill_Lists.size()>0){
						billAdaper.notifyDataSetChanged();
					}else{
						if(validateInternet()){
							QueryBillTask qTask = new QueryBillTask();
							qTask.execute();
						}
					}
				}
			}
		});
		// Pull-to-refresh wiring for the unpaid list.
		refreshableView_nopay
		.setRefreshableHelper(new RefreshableHelper() {

			@Override
			public View onInitRefreshHeaderView() {
				return LayoutInflater.from(BillList.this).inflate(
						R.layout.refresh_head, null);
			}

			@Override
			public boolean onInitRefreshHeight(int originRefreshHeight) {
				refreshableView_nopay.setRefreshNormalHeight(refreshableView_nopay
						.getOriginRefreshHeight());
				refreshableView_nopay.setRefreshingHeight(refreshableView_nopay
						.getOriginRefreshHeight());
				refreshableView_nopay
				.setRefreshArrivedStateHeight(refreshableView_nopay
						.getOriginRefreshHeight());
				return false;
			}

			@Override
			public void onRefreshStateChanged(View refreshView,
					int refreshState) {
				TextView tv = (TextView) refreshView
						.findViewById(R.id.refresh_head_tv);
				switch (refreshState) {
				case RefreshableListView.STATE_NORMAL:
					tv.setText("");
					break;
				case RefreshableListView.STATE_PULL:
					
					tv.setText("往下拉可以刷新");
					break;
				case RefreshableListView.STATE_RELEASE:

					tv.setText("放手可以刷新");
					break;
				case RefreshableListView.STATE_REFRESHING:

					tv.setText("正在刷新");
					if(validateInternet()){
						
						refreshTask qTask = new refreshTask();
						qTask.execute();
					}

					break;
				default:
					break;
				}
			}
		});
		
		// The adapters are made before the first QueryBillTask at the end of init, because its
		// onPostExecute notifies them.
		billAdaper_NO = new BillListAdapter(dgjApplication,bill_noLists);
		refreshableView_nopay.setAdapter(billAdaper_NO);
		
		// Same refresh setup for the paid list; the task it starts still uses payState, which is
		// "1" while this list is visible.
		refreshableView_pay
		.setRefreshableHelper(new RefreshableHelper() {

			@Override
			public View onInitRefreshHeaderView() {
				return LayoutInflater.from(BillList.this).inflate(
						R.layout.refresh_head, null);
			}

			@Override
			public boolean onInitRefreshHeight(int originRefreshHeight) {
				refreshableView_pay.setRefreshNormalHeight(refreshableView_pay
						.getOriginRefreshHeight());
				refreshableView_pay.setRefreshingHeight(refreshableView_pay
						.getOriginRefreshHeight());
				refreshableView_pay
				.setRefreshArrivedStateHeight(refreshableView_pay
						.getOriginRefreshHeight());
				return false;
			}

			@Override
			public void onRefreshStateChanged(View refreshView,
					int refreshState) {
				TextView tv = (TextView) refreshView
						.findViewById(R.id.refresh_head_tv);
				switch (refreshState) {
				case RefreshableListView.STATE_NORMAL:
					tv.setText("");
					break;
				case RefreshableListView.STATE_PULL:
					tv.setText("往下拉可以刷新");
					break;
				case RefreshableListView.STATE_RELEASE:
					tv.setText("放手可以刷新");
					break;
				case RefreshableListView.STATE_REFRESHING:
					tv.setText("正在刷新");
					if(validateInternet()){
						refreshTask qTask = new refreshTask();
						qTask.execute();
					}

					break;
				default:
					break;
				}
			}
		});
		billAdaper = new BillListAdapter(dgjApplication,bill_Lists);
		refreshableView_pay.setAdapter(billAdaper);
		
		// Initial load, of unpaid bills, since payState is "0" here.
		if(validateInternet()){
			QueryBillTask qTask = new QueryBillTask();
			qTask.execute();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (intent!=null) {
			if(resultCode==1000){
				
				if(validateInternet()){
					
					refreshTask qTask = new refreshTask();
					qTask.execute();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	/**
	 * Row adapter used by both tabs; it reads from the list passed in, so one class serves unpaid
	 * and paid rows.
	 */
	public class BillListAdapter extends BaseAdapter {

		private Context context;
		private List<HashMap<String, Object>> list;
		private LayoutInflater mInflater;
		

		public BillListAdapter(Context context,
				List<HashMap<String, Object>> lists) {
			this.context = context;
			this.list = lists;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int positon, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;
			// 如果缓存convertView为空，则需要创建View
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.bill_item, null);

				holder.relativeLayout_item = (RelativeLayout) convertView
						.findViewById(R.id.relativeLayout_item);
				
				holder.houseName = (TextView) convertView.findViewById(R.id.bill_name);
				holder.year = (TextView) convertView.findViewById(R.id.bill_year);
				holder.month = (TextView) convertView.findViewById(R.id.bill_month);
				holder.state = (TextView) convertView.findViewById(R.id.bill_state);
				holder.houseNum = (TextView) convertView.findViewById(R.id.bill_sum);
				convertView.setTag(holder); // 将Holder存储到convertView中
			} else {
				holder = (ViewHolder) convertView.getTag(); // 从convertView中获取Holder
			}
			
			
			holder.houseName.setText(list.get(positon).get("room_name").toString());
			// Year and month get a suffix; for example, month "5" shows as "5月".
			holder.year.setText(list.get(positon).get("year").toString()+"年");
			holder.month.setText(list.get(positon).get("month").toString()+"月");
			// The total price is written in the form "(￥sumprice)", but the view is then hidden.
			holder.houseNum.setText("(￥"+list.get(positon).get("sumprice").toString()+")");
			holder.houseNum.setVisibility(View.GONE);
			
			if(list.get(positon).get("state").toString().equals("0")){
				// An unpaid row shows "notpay" as a negative amount with two decimals, so "12.5"
				// shows as "-12.50" and "12" shows as "-12.00".
				holder.state.setText("-"+String.format("%.2f", Double.parseDouble(list.get(positon).get("notpay").toString())));
			}else{
				// Paid rows show the amount unsigned with two decimals, in the price_title
				// color.
				holder.state.setText(String.format("%.2f", Double.parseDouble(list.get(positon).get("notpay").toString())));
				holder.state.setTextColor(getResources().getColor(R.color.price_title));
			}
			
			
			// A new listener is set on every bind because recycled views move between positions;
			// it reads the row for this position when clicked.
			holder.relativeLayout_item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					Intent intent = new Intent(BillList.this,BillDetail.class);
					// payState is passed as it is at click time, which matches the row's tab
					// because only the visible list can be tapped.
					intent.putExtra("payState", payState);
					intent.putExtra("room_name", list.get(positon).get("room_name").toString());
					intent.putExtra("houseid", list.get(positon).get("houseid").toString());
					intent.putExtra("year", list.get(positon).get("year").toString());
					intent.putExtra("month", list.get(positon).get("month").toString());
					intent.putExtra("time", list.get(positon).get("time").toString());
					intent.putExtra("notpay", list.get(positon).get("notpay").toString());
					intent.putExtra("sumprice", list.get(positon).get("sumprice").toString());
					// Request code 1000 pairs with the check in onActivityResult.
					startActivityForResult(intent, 1000);
					BillList.this.overridePendingTransition(
							R.anim.from_right_to_left_in, R.anim.from_right_to_left_out);
				}
			}); 
			
			
			return convertView;
		}

		private class ViewHolder {
			TextView houseName ;
			TextView year ;
			TextView month ;
			TextView state ;
			TextView houseNum ;
			
			//relativeLayout
			RelativeLayout relativeLayout_item;
			
		}
	}
	/**
	 * First load of a tab, shown behind a progress dialog; its rows are appended to the current
	 * tab's list.
	 */
	class QueryBillTask extends AsyncTask<String, Void, String>{

		
		protected void onPreExecute() {
			cpd = null;
			// A fresh dialog is created on each run and is not cancelled by outside touches, so it
			// stays up until onPostExecute dismisses it.
			cpd = CustomProgressDialog.createDialog(BillList.this);
			cpd.setMessage("查询中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Builds five form fields: token, username, state, page and limit. state is the
			// current payState, so the same request serves both tabs.
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair token = new BasicNameValuePair("token", loginConfig.getApp_token());
			NameValuePair pusername = new BasicNameValuePair("username", loginConfig.getUsername());
			
			NameValuePair state = new BasicNameValuePair("state", payState);
			NameValuePair page = new BasicNameValuePair("page", pageIndex+"");
			NameValuePair limit = new BasicNameValuePair("limit", pageLimit+"");
			ps.add(token);
			ps.add(pusername);
			ps.add(state);
			ps.add(page);
			ps.add(limit);
			String url = "/index.php/bill/bill/get_list";
			// The reply string is returned unparsed; onPostExecute does all JSON handling on the
			// UI thread.
			String result = MyHttpClient.executeRequest("https://api.example" + url,
					ps);
			SystemOut("result= " + result);
			return result;
		}

		

		protected void onPostExecute(String result) {

			// The dialog is dismissed before parsing so that it closes even when the reply is not
			// JSON and a catch branch runs.
			cpd.dismiss();
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(result);
				int status = jsonObj.getInt("status");
					// Rows are read only for status 0 with a non-empty "result". An empty-string
					// result goes to showErrorToast like any other status, so
					// {"status":0,"result":""} leaves the list empty.
					if (status == 0 && !jsonObj.getString("result").equals("")) {
							JSONArray jsonArr = jsonObj
									.getJSONArray("result");
	
							
								// Unpaid rows keep the server's notpay value as it is.
								if(payState.equals("0")){
									for (int i = 0; i < jsonArr.length(); i++) {
										HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("houseid", jsonArr.getJSONObject(i).getString("houseid"));
										map.put("sumprice", jsonArr.getJSONObject(i).getString("sumprice"));
										map.put("state", jsonArr.getJSONObject(i).getString("state"));
										map.put("year", jsonArr.getJSONObject(i).getString("year"));
										map.put("month", jsonArr.getJSONObject(i).getString("month"));
										map.put("time", jsonArr.getJSONObject(i).getString("time"));
										map.put("room_name", jsonArr.getJSONObject(i).getString("room_name"));
										map.put("notpay", jsonArr.getJSONObject(i).getString("notpay"));
										
										bill_noLists.add(map);
									}
									// Sorted after the append, so the new rows are in month order
									// before the adapter redraws.
									sortClass sort=new sortClass();
									Collections.sort(bill_noLists, sort);
									billAdaper_NO.notifyDataSetChanged();
								}else{
									for (int i = 0; i < jsonArr.length(); i++) {
										HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("houseid", jsonArr.getJSONObject(i).getString("houseid"));
										map.put("sumprice", jsonArr.getJSONObject(i).getString("sumprice"));
										map.put("state", jsonArr.getJSONObject(i).getString("state"));
										map.put("year", jsonArr.getJSONObject(i).getString("year"));
										map.put("month", jsonArr.getJSONObject(i).getString("month"));
										map.put("time", jsonArr.getJSONObject(i).getString("time"));
										map.put("room_name", jsonArr.getJSONObject(i).getString("room_name"));
										// Paid rows fill "notpay" from "sumprice", so for paid
										// bills the amount column and the notpay extra sent to
										// BillDetail both show the total.
										map.put("notpay", jsonArr.getJSONObject(i).getString("sumprice"));
										
										bill_Lists.add(map);
									}
									sortClass sort=new sortClass();
									Collections.sort(bill_Lists, sort);
									billAdaper.notifyDataSetChanged();
								}

					} else {
						showErrorToast(jsonObj);
					}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}

	}
			
	/**
	 * Reload after a pull or a return from BillDetail: it sends the same request as QueryBillTask,
	 * shows no dialog, and replaces the current tab's list instead of appending to it.
	 */
	class refreshTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair token = new BasicNameValuePair("token", loginConfig.getApp_token());
			NameValuePair pusername = new BasicNameValuePair("username", loginConfig.getUsername());
			
			NameValuePair state = new BasicNameValuePair("state", payState);
			NameValuePair page = new BasicNameValuePair("page", pageIndex+"");
			NameValuePair limit = new BasicNameValuePair("limit", pageLimit+"");
			ps.add(token);
			ps.add(pusername);
			ps.add(state);
			ps.add(page);
			ps.add(limit);
			String url = "/index.php/bill/bill/get_list";
			String result = MyHttpClient.executeRequest("https://api.example" + url,
					ps);
			SystemOut("result= " + result);
			return result;
		}

		

		@Override
		protected void onPostExecute(String result) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(result);
				int status = jsonObj.getInt("status");
					if (status == 0) {
							// Unlike QueryBillTask, an empty-string result is treated as an empty
							// array, so {"status":0,"result":""} clears the tab and shows no rows.
							JSONArray jsonArr = jsonObj.getString("result").equals("") ? new JSONArray() : jsonObj
									.getJSONArray("result");
	
							if(payState.equals("0")){
								// Cleared before refilling so that a refresh replaces the old rows
								// rather than adding to them.
								bill_noLists.clear();
								for (int i = 0; i < jsonArr.length(); i++) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("houseid", jsonArr.getJSONObject(i).getString("houseid"));
									map.put("sumprice", jsonArr.getJSONObject(i).getString("sumprice"));
									map.put("state", jsonArr.getJSONObject(i).getString("state"));
									map.put("year", jsonArr.getJSONObject(i).getString("year"));
									map.put("month", jsonArr.getJSONObject(i).getString("month"));
									map.put("time", jsonArr.getJSONObject(i).getString("time"));
									map.put("room_name", jsonArr.getJSONObject(i).getString("room_name"));
									map.put("notpay", jsonArr.getJSONObject(i).getString("notpay"));
									
									bill_noLists.add(map);
								}
								sortClass sort=new sortClass();
								Collections.sort(bill_noLists, sort);
								billAdaper_NO.notifyDataSetChanged();
								// Puts the pull header back once the new rows are in.
								refreshableView_nopay.onCompleteRefresh();
							}else{
								bill_Lists.clear();
								for (int i = 0; i < jsonArr.length(); i++) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("houseid", jsonArr.getJSONObject(i).getString("houseid"));
									map.put("sumprice", jsonArr.getJSONObject(i).getString("sumprice"));
									map.put("state", jsonArr.getJSONObject(i).getString("state"));
									map.put("year", jsonArr.getJSONObject(i).getString("year"));
									map.put("month", jsonArr.getJSONObject(i).getString("month"));
									map.put("time", jsonArr.getJSONObject(i).getString("time"));
									map.put("room_name", jsonArr.getJSONObject(i).getString("room_name"));
									map.put("notpay", jsonArr.getJSONObject(i).getString("sumprice"));
									
									bill_Lists.add(map);
								}
								sortClass sort=new sortClass();
								Collections.sort(bill_Lists, sort);
								billAdaper.notifyDataSetChanged();
								refreshableView_pay.onCompleteRefresh();
							}

					} else {
						// On a non-zero status both lists finish refreshing, since the task does
						// not record which one was pulled.
						showErrorToast(jsonObj);
						refreshableView_nopay.onCompleteRefresh();
						refreshableView_pay.onCompleteRefresh();
					}
	
			} catch (JSONException e) {
				// Not JSON ("error", "loginout", ...): the headers come back so that a pull can retry.
				refreshableView_nopay.onCompleteRefresh();
				refreshableView_pay.onCompleteRefresh();
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}

	}
			
	/**
	 * Orders rows ascending by their "month" value, compared as strings with String.compareTo, so
	 * "03" comes before "11". Year is not compared. Equal months keep their order because
	 * Collections.sort is stable.
	 */
	public class sortClass implements Comparator {
		public int compare(Object o1, Object o2) {
			HashMap<String, Object> map = (HashMap<String, Object>)o1;
			HashMap<String, Object> map1 = (HashMap<String, Object>)o2;
			int flag = map.get("month").toString().compareTo(map1.get("month").toString());
			return flag;
		}
	}
}
