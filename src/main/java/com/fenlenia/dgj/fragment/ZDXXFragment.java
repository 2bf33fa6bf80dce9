/*
 * Shows the bill totals of the logged-in user's current room in a list and opens a detail screen
 * for a tapped bill, with all server traffic done in AsyncTasks. When the fragment becomes
 * visible, or search is tapped with an empty box, QueryBillTask posts the room id, DES3-decrypts
 * the "obj" payload into a list of maps and binds it through MyListAdapter. Entering a year from
 * 1900 to 2200 runs GetBillListByYear instead. Tapping a row stores its year, month and sum in
 * fields that GetBillDetailTask reads before starting BillDetail. Any reply with success false and
 * msg "timeout" runs GetSessionIdTask, and users whose role is "其他" only get a toast.
 */
package com.fenlenia.dgj.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.dgj.activity.BillDetail;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.DES3Util;
import com.fenlenia.dgj.util.JsonUtil;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ZDXXFragment extends Fragment {
	private View coView;
	private LayoutInflater mInflater;
	private boolean isVisible;
	private DGJApplication dgjApplication;
	/**
	 * Assigned only in setUserVisibleHint, so the search click handler and every task depend on
	 * that method having run while lv_bill was already bound.
	 */
	private LoginConfig loginConfig;
	private String roomId;
	private CustomProgressDialog cpd;
	private CustomProgressDialog cpd1;
	private EditText et_serach;
	private ListView lv_bill;
	/**
	 * One map per bill, read by key: room_name, year, month, notpay and sumprice. Successful
	 * queries replace the whole list rather than filling it in place.
	 */
	List<HashMap<String, Object>> billLists = new ArrayList<HashMap<String, Object>>(); 
	private ImageView serach;
	private MyListAdapter adapter;
	HashMap<String, Object> billInfo;
	/**
	 * These three fields carry the tapped row's values from the click listener to
	 * GetBillDetailTask, which reads them on its background thread and again in onPostExecute.
	 */
	private String detailYear;
	private String detailMonth;
	private String totalPrice;
	/**
	 * Always returns a newly inflated zdxx layout; a previously created view is first removed from
	 * any parent it is still attached to.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		 if (coView == null) {
		 coView = inflater.inflate(R.layout.zdxx, null);
		 }
		  ViewGroup parent = (ViewGroup) coView.getParent();
		 if (parent != null) {
		 parent.removeView(coView);
		 }
		 coView = inflater.inflate(R.layout.zdxx, null);
		 return coView;
	}
	

    @Override  
    public void setUserVisibleHint(boolean isVisibleToUser) {  
        super.setUserVisibleHint(isVisibleToUser);  
        // While lv_bill is still null, views are not yet bound, so the fetch is skipped;
        // onActivityCreated calls this method again once findView has run.
        if (getUserVisibleHint() && lv_bill != null) {  
            isVisible = true;  
            dgjApplication = (DGJApplication) getActivity().getApplication();
	    	loginConfig=dgjApplication.getLoginConfig();
			// A role of "其他" never triggers a query; the user only sees the permission toast.
			if("其他".equals(loginConfig.getRole())){
				showToast("对不起，您没有权限查看账单详情");
			}else{
	    	// validateInternet shows its own toast when there is no connection, so that case needs
	    	// no extra handling here.
	    	if(validateInternet()){
	    		QueryBillTask qTask = new QueryBillTask();
	        	qTask.execute();
	    	}
			}
			} else {  
            isVisible = false;  
        }  
    }  
    
	/**
	 * Must run before init and before any task, since both dereference these view fields.
	 */
	protected void findView(){
		et_serach = (EditText) coView.findViewById(R.id.query_zd);
		lv_bill =(ListView) coView.findViewById(R.id.lv_zdxx);
		serach = (ImageView) coView.findViewById(R.id.im_query_zdxx);
	}
	
	protected void init(){
		
		serach.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The permission check comes first. An empty box then reloads all bills. Text such
				// as "2016", which lies in 1900..2200 inclusive, runs the year query. "1899" shows
				// a toast and clears the box.
				if("其他".equals(loginConfig.getRole())){
					showToast("对不起，您没有权限查看账单详情");
				}else if("".equals(et_serach.getText().toString())){
					QueryBillTask gTask = new QueryBillTask();
					gTask.execute();
				}else if(Integer.parseInt(et_serach.getText().toString())>=1900&&
						Integer.parseInt(et_serach.getText().toString())<=2200){
					GetBillListByYear glby = new GetBillListByYear();
					glby.execute();
				}else {
					Toast.makeText(getActivity(), "请输入正确的年份", Toast.LENGTH_SHORT).show();
					et_serach.setText("");
				}
			}
		});
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		findView();
		init();
		// The pager may set the hint before views exist; re-applying it here triggers the first
		// load now that lv_bill is set.
		setUserVisibleHint(getUserVisibleHint());
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		// Starting from an empty box means the next tap on search reloads every bill rather than a
		// single year.
		et_serach.setText("");
		super.onStart();
	}
		/**
	 * 封装一个显示Toast的方法
	 */
	public void showToast(String str){
		Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 验证网络
	 */
	public boolean validateInternet() {
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager)getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			showToast("当前网络不可用，请检查网络配置");
		} else {
			NetworkInfo[] info = manager.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						flag = true;
						break;
					}
				}
			}
			if (flag == false) {
				showToast("当前网络不可用，请检查网络配置");
			}
		}
		return flag;
	}
	//获取账单列表
	class QueryBillTask extends AsyncTask<String, Void, String>{
		
		@Override
		protected void onPreExecute() {
			// Touches outside the dialog do not close it, so the list cannot be used mid-load;
			// onPostExecute dismisses it before anything else.
			cpd = CustomProgressDialog.createDialog(getActivity());
			cpd.setMessage("查询中...");
	        cpd.show();
	        cpd.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			roomId = loginConfig.getCurrentRoomId();
			NameValuePair proomid = new BasicNameValuePair("roomid",roomId);
			ps.add(proomid);
			String url = "BillApp.do?getBillTotal";
			// The result is either a status string such as "error", checked in onPostExecute, or
			// JSON text.
			String result = MyHttpClient.executeRequest("https://server.example/"+url, ps);
			return result;
		}


		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			if("error".equals(result)){
				showToast("连接服务器异常，请稍后再试");
			} else if("outtime".equals(result)){
	    			showToast(getResources().getString(R.string.socket_exception_error));
	    	} else{
				try {
					JSONObject jsonObj = new JSONObject(result);
					// "success" is read as a string and parsed, so any value other than "true"
					// (ignoring case) counts as failure.
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if (!isSuc) {
						String msg = jsonObj.getString("msg");
						if ("timeout".equals(msg)) {
							GetSessionIdTask gTask = new GetSessionIdTask();
							gTask.execute();
						} else {
							// On any other failure, an empty list is bound through a new adapter,
							// so stale bills disappear before the server message is shown.
							billLists.clear();
							adapter = new MyListAdapter(getActivity(),billLists);
				    		lv_bill.setAdapter(adapter);
				    		adapter.notifyDataSetChanged();
							showToast(msg);
						}
						return;
					}

					String jsonStr = jsonObj.getString("obj");
					// The decrypted text is turned by JsonUtil.getArraylistTwo into the maps that
					// MyListAdapter reads.
					jsonStr = DES3Util.decrypt1(jsonStr, "YOUR_DES3_KEY");
					// Clearing first also empties the old list object that the previously bound
					// adapter still references.
					billLists.clear();
					billLists = JsonUtil.getArraylistTwo(jsonStr);
					adapter = new MyListAdapter(getActivity(),billLists);
		    		lv_bill.setAdapter(adapter);
					// The listener reads the billLists field at click time, so it indexes
					// whichever list that field refers to when the row is tapped.
					lv_bill.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							detailYear = billLists.get(position).get("year").toString();
							detailMonth = billLists.get(position).get("month").toString();
							totalPrice = billLists.get(position).get("sumprice").toString();
							GetBillDetailTask gTask = new GetBillDetailTask();
							gTask.execute();
						}
		  				    			
		    		});
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
			
			super.onPostExecute(result);
			}
		}
		
	}
	
	//获取账单详情
	class GetBillDetailTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			roomId = loginConfig.getCurrentRoomId();
			NameValuePair proomid = new BasicNameValuePair("roomid",roomId);
			NameValuePair pyear = new BasicNameValuePair("year", detailYear);
			NameValuePair pmonth = new BasicNameValuePair("month", detailMonth);
			ps.add(proomid);
			ps.add(pyear);
			ps.add(pmonth);
			String url = "BillApp.do?getBillinfo";//action地址
			String result = MyHttpClient.executeRequest("https://server.example/" + url, ps);
			return result;
		}


		@Override
		protected void onPostExecute(String result) {
			
			if("error".equals(result)){
				showToast("连接服务器异常，请稍后再试");
			}else if(getResources().getString(R.string.conn_outtime_error).equals(result)){
    			showToast(getResources().getString(R.string.socket_exception_error));
    		}else{
    			try {
					JSONObject jsonObj = new JSONObject(result);
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if (!isSuc) {
						String msg = jsonObj.getString("msg");
						if ("timeout".equals(msg)) {
							GetSessionIdTask gTask1 = new GetSessionIdTask();
							gTask1.execute();
						} else {
							showToast(msg);
						}
						return;
					}

					String jsonStr = jsonObj.getString("obj");
					jsonStr = DES3Util.decrypt1(jsonStr, "YOUR_DES3_KEY");
					
					// Only state, room_name, houseid, time and notpay come from the detail reply;
					// year, month and sumprice are taken from the tapped summary row.
					JSONObject bill = new JSONObject(jsonStr);
					Intent i = new Intent(getActivity(),BillDetail.class);
					i.putExtra("payState", bill.getString("state"));
					i.putExtra("room_name", bill.getString("room_name"));
					i.putExtra("houseid", bill.getString("houseid"));
					i.putExtra("year", detailYear);
					i.putExtra("month", detailMonth);
					i.putExtra("time", bill.getString("time"));
					i.putExtra("notpay", bill.getString("notpay"));
					i.putExtra("sumprice", totalPrice);
					startActivity(i);
					// The slide animation is applied right after startActivity, so BillDetail
					// enters from the right.
					getActivity().overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					
				} catch (JSONException e1) {
					showToast(getResources().getString(R.string.xml_parser_failed));
					e1.printStackTrace();
					return;
				}catch(Exception e){
					e.printStackTrace();
				}
	    		super.onPostExecute(result);
    		}
		}
	}
	
	//重新获取session
		class GetSessionIdTask extends AsyncTask<String, Void, String>{

			@Override
			protected String doInBackground(String... params) {
				
				String url = "regControllerApp.do?loginforapp";//action地址
				String result = MyHttpClient.executeRequest2("https://server.example/" + url);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// The fragment may have been detached by the time the reply arrives, and the toast
				// and broadcast below both need the activity.
				if (getActivity() == null) {
					return;
				}
				if(result.equals("error")){
					showToast("连接服务器异常，请稍后再试");
				}else if(getResources().getString(R.string.conn_outtime_error).equals(result)){
	    			showToast(getResources().getString(R.string.socket_exception_error));
	    		}else{
	    			try {
						JSONObject jsonObj = new JSONObject(result);
						boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
						if (!isSuc) {
							String msg = jsonObj.getString("msg");
							if ("timeout".equals(msg)) {
								showToast("连接服务器异常，请稍后再试");
							} else {
								showToast(msg);
							}
							return;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
	    			
					// The failed request is not repeated here; the user is told to retry, and the
					// "reconect_action" broadcast goes to any receiver registered for it.
					showToast("连接服务器成功，请重试");
					Intent i = new Intent();
					i.setAction("reconect_action");
					getActivity().sendBroadcast(i);
		    		super.onPostExecute(result);
	    		}
			}
			
		}
		//通过年份获取账单
		class GetBillListByYear extends AsyncTask<String, Void, String>{
			
			@Override
			protected void onPreExecute() {
				cpd1 = CustomProgressDialog.createDialog(getActivity());
				cpd1.setMessage("加载中...");
		        cpd1.show();
		        cpd1.setCanceledOnTouchOutside(false);
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params) {
				// The text was checked by the click handler to be a year from 1900 to 2200 before
				// this task was started.
				String year = et_serach.getText().toString();
				List<NameValuePair> ps = new ArrayList<NameValuePair>();
				roomId = loginConfig.getCurrentRoomId();
				NameValuePair proomid = new BasicNameValuePair("roomid",roomId);
				NameValuePair pyear = new BasicNameValuePair("year", year);
				ps.add(proomid);
				ps.add(pyear);
				String url = "BillApp.do?getBillTotal";//action地址
				String result = MyHttpClient.executeRequest(
						"https://server.example/" + url, ps);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				cpd1.dismiss();
				if ("error".equals(result)) {
					showToast("连接服务器异常，请稍后再试");
				} else if (getResources().getString(R.string.conn_outtime_error)
						.equals(result)) {
					showToast(getResources().getString(
							R.string.socket_exception_error));
					return;
				}

				try {
					JSONObject jsonObj = new JSONObject(result);
					
					boolean isSuc = Boolean.parseBoolean(jsonObj
							.getString("success"));
					if(!isSuc){
						String msg = jsonObj.getString("msg");
						if ("timeout".equals(msg)) {
							GetSessionIdTask gTask = new GetSessionIdTask();
							gTask.execute();
						} else {
							// Clears the list in place and notifies the current adapter, which
							// holds this same list object.
							billLists.clear();
				    		adapter.notifyDataSetChanged();
							showToast(msg);
						}
						return;
					}
					String jsonStr = jsonObj.getString("obj");
					jsonStr = DES3Util.decrypt1(jsonStr, "YOUR_DES3_KEY");
					// Replaces both the list and the adapter; a click listener installed earlier
					// by QueryBillTask reads the billLists field and therefore indexes this new
					// list.
					billLists = JsonUtil.getArraylistTwo(jsonStr);
					adapter = new MyListAdapter(getActivity(),billLists);
		    		lv_bill.setAdapter(adapter);
		    		adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
			
		}
		//自定义ListView适配器
	public class MyListAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		private Context context;
		private List<HashMap<String, Object>> list;

		public MyListAdapter(Context context,List<HashMap<String, Object>> list) {
			this.context = context;
			this.list = list;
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
		public long getItemId(int position) {
			// Every id is 0; the row click handler relies on position, not id.
			return 0;
		}

		@Override
		public View getView(int positon, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated and their views looked up only once; recycled rows get their
			// cached holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.bill_item, null);
				holder.relativeLayout_item=(RelativeLayout) convertView.findViewById(R.id.relativeLayout_item);
				holder.houseName=(TextView) convertView.findViewById(R.id.bill_name);
				holder.year=(TextView) convertView.findViewById(R.id.bill_year);
				holder.month=(TextView) convertView.findViewById(R.id.bill_month);
				holder.state=(TextView) convertView.findViewById(R.id.bill_state);
				holder.sumPrice=(TextView) convertView.findViewById(R.id.bill_sum);
				convertView.setTag(holder);
			}else{
				holder = 	(ViewHolder) convertView.getTag();
			}
			// Each map must hold all five keys with non-null values, or toString throws. For year
			// 2016, month 3 and sumprice 120.5, the row shows "2016年", "3月" and "(￥120.5)".
			holder.houseName.setText(list.get(positon).get("room_name").toString());
			holder.year.setText(list.get(positon).get("year").toString()+"年");
			holder.month.setText(list.get(positon).get("month").toString()+"月");
			holder.state.setText(list.get(positon).get("notpay").toString());
			holder.sumPrice.setText("(￥"+list.get(positon).get("sumprice").toString()+")");
			
			return convertView;	
		}
		
		/**
		 * Caches a row's child views so findViewById runs only when the row is first inflated.
		 */
		private class ViewHolder{
			RelativeLayout relativeLayout_item;
			TextView houseName,year,month,state,sumPrice;
		}
	}

}
