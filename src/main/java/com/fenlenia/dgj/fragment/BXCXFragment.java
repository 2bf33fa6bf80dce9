/*
 * Loads the current room's repair requests from the server, shows them in a list, lets the user
 * filter them by a typed query and opens a detail screen for a tapped row. A refresh starts on
 * resume and whenever the page becomes visible, and each one runs QueryRepairTask; the search icon
 * runs GetRepairByQue instead. Both tasks handle the same sentinel strings, parse a JSON envelope,
 * decrypt its "obj" payload into repairDetails and rebuild MyRepairAdapter around it. A "timeout"
 * message starts GetSessionIdTask, which renews the session and sends a reconnect broadcast, and
 * "loginout" leads to kickUser. findView must run before init or any task result, because those
 * callbacks use the bound views.
 */
package com.fenlenia.dgj.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.dgj.activity.Login;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.RepairDetail;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.entity.SerializableMap;
import com.fenlenia.dgj.service.IMChatService;
import com.fenlenia.dgj.service.ReConnectService;
import com.fenlenia.dgj.util.DES3Util;
import com.fenlenia.dgj.util.JsonUtil;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BXCXFragment extends Fragment{
	//查询条件
	private EditText et_repair;	
	private ListView lv_bx;
	private TextView no_info;
	/**
	 * 加载进度对话框
	 */
	private CustomProgressDialog cpd = null,cpd1=null;
	protected boolean isVisible;
	//bx list数据源
	private List<HashMap<String, Object>> repairDetails = new ArrayList<HashMap<String, Object>>();
	
	private DatePickerDialog dpd = null;
	private DGJApplication dgjApplication;
	// 搜索按钮
	private ImageView im_serach;
	/**
	 * Taken from the search box on the UI thread when the icon is tapped, then read by
	 * GetRepairByQue on its worker thread as the "type" parameter.
	 */
	private String question;
	// 登录信息
	private LoginConfig loginConfig;
	/**
	 * roomId is re-read from loginConfig at the start of every request, so a switched room is
	 * picked up without rebuilding the fragment.
	 */
	private String roomId,newDate;
	private MyRepairAdapter adapter;
	private View coView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (coView == null) {
			coView = inflater.inflate(R.layout.bxcha_xun, null);
		}
		// Detaches the kept view from any earlier parent; the view returned is then inflated
		// fresh, and findView in onActivityCreated binds to that one.
		ViewGroup parent = (ViewGroup) coView.getParent();
		if (parent != null) {
			parent.removeView(coView);
		}
		coView = inflater.inflate(R.layout.bxcha_xun, null);
		return coView;
	}
    
    protected void findView() {
    	im_serach=(ImageView) coView.findViewById(R.id.im_repair_search);
    	lv_bx=(ListView) coView.findViewById(R.id.lv_bx);
    	et_repair=(EditText) coView.findViewById(R.id.et_serch_repair);
    	no_info=(TextView) coView.findViewById(R.id.no_info_bx);
	}    
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	// The views must be bound first, because init attaches the search listener to im_serach.
    	findView();
    	init();
    	super.onActivityCreated(savedInstanceState);
    }
    @Override
	public void onResume() {
    	System.out.println("BXCXonResume");
    	// Reloads on every resume, so the list follows a change of user or room made while the
    	// fragment was in the background.
    	notiFragmentData();
		super.onResume();
	}
    
    

	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * When the page becomes visible, loginConfig is fetched again from the application before
	 * querying, because the task reads the room id from it; the "其他" role gets only a toast and no
	 * request.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (getUserVisibleHint()) {
            isVisible = true;
            dgjApplication=(DGJApplication) getActivity().getApplication();
    		loginConfig=dgjApplication.getLoginConfig();
            if(validateInternet()){
        		//如果为其他角色登陆则提示不能查看维修记录
        		if("其他".equals(loginConfig.getRole())){
        			showToast("对不起，您没有权限查看报修记录");
        		}else {
        			QueryRepairTask qTask=new QueryRepairTask();
            		qTask.execute();
				}
        	}
        } else {
        	isVisible = false;
        }
    }
    public void onDestroy() {
		System.out.println("wwwwwwwwwwwBXCXonDestroy");
		super.onDestroy();
	}
    @Override
	public void onDestroyView() {
		System.out.println("wwwwwwwwwwwBXCXonDestroyView");
		super.onDestroyView();
	}
	public void onStop() {
		System.out.println("wwwwwwwwwwwBXCXonStop");
		super.onStop();
	}
	/**
	 * 
	 * 初始化数据
	 * 
	 */
	protected void init() {
		dgjApplication=(DGJApplication) getActivity().getApplication();
		loginConfig=dgjApplication.getLoginConfig();
		// 单击搜索
		im_serach.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				question = et_repair.getText().toString();
				if(validateInternet()){
					GetRepairByQue grbq=new GetRepairByQue();
					grbq.execute();
				}
			}
		});
		
	}
	
	
	@Override
	public void onStart() {
		System.out.println("wwwwwwwwwwwBXCXonStart");
		super.onStart();
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. Both failure paths show their own
	 * toast, so callers just skip their request on false.
	 */
	public boolean validateInternet(){
		boolean result = false;
		ConnectivityManager connMgr=(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connMgr!=null){
			NetworkInfo[] info=connMgr.getAllNetworkInfo();
			if(info!=null){
				for(int i=0;i<info.length;i++){
					if(info[i].getState()==NetworkInfo.State.CONNECTED){
						return true;
					}
				}
			}
			ToastUtils.showToast(getActivity(), getResources().getString(R.string.network_not_connected));
			return false;
		}else{
			showToast("当前网络不可用，请检查网络配置");
			return result;
		}
		
	}
	
	protected void showToast(String str){
		Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 为外部提供回调的方法，使得用户之间切换时数据列表能够根据用户变化而变化
	 */
	public void notiFragmentData(){
		if(validateInternet()){
			QueryRepairTask qTask=new QueryRepairTask();
    		qTask.execute();
    	}
	}
	
	
	/**
	 * 初始化暂无更多信息textview提示
	 */
	protected boolean initTextNotice() {
		
		boolean hasDetails=false;
		if (repairDetails.size() == 0){
			no_info.setVisibility(View.VISIBLE);
		} else {
			no_info.setVisibility(View.GONE);
			hasDetails=true;
		}
			return hasDetails;
	}
	/**
	 * @功能描述 用户被踢，退出应用
	 */
	public void kickUser() {
		// Disconnects first, then shows a dialog that outside touches cannot dismiss, so the user
		// must choose. show() comes before setContentView because the dialog installs its default
		// layout when shown, and the custom layout has to replace it afterwards.
		dgjApplication.disconn();
		
		final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(false);
		Window window = dlg.getWindow();
		// 设置窗口的内容页面
		window.setContentView(R.layout.blend_dialog_preview_layout);
		TextView cancel = (TextView) window
				.findViewById(R.id.blend_dialog_cancle_btn);
		TextView relogin = (TextView) window
				.findViewById(R.id.blend_dialog_relogin);

		// 为取消按钮添加事件,执行退出应用操作
		cancel.setOnClickListener(new OnClickListener() {
			// Exit path: clears the stored login, exits the application, stops both services and
			// ends the process.
			public void onClick(View v) {
				dlg.dismiss();
				dgjApplication.clearLoginConfig(loginConfig);
				dgjApplication.exit();
				stopService();
				System.exit(0);
			}
		});
		// 为重新登录按钮添加事件,执行重新登录操作
		relogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relogin path: the same cleanup as exit, but opens Login instead of ending the
				// process.
				dgjApplication.clearLoginConfig(loginConfig);
				dgjApplication.exit();
				stopService();
				Intent i = new Intent();
				i.setClass(getActivity(), Login.class);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.silde_up_in,
						R.anim.silde_up_out);
			}
		});

	}
	/**
	 * 停止服务
	 */
	public void stopService() {
		Intent chatServer = new Intent(getActivity(), IMChatService.class);
		getActivity().stopService(chatServer);
		Intent reConnectService = new Intent(getActivity(), ReConnectService.class);
		getActivity().stopService(reConnectService);
	}
	
	
	
	/**
	 * Unfiltered reload of the current room's repair list; the result replaces repairDetails and
	 * the list adapter.
	 */
	class QueryRepairTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// The dialog is kept in cpd so onPostExecute can dismiss it before any early return,
			// closing it on every outcome.
			cpd = CustomProgressDialog.createDialog(getActivity());
			cpd.setMessage("加载中...");
			// 显示
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
				List<NameValuePair> ps = new ArrayList<NameValuePair>();
				roomId=loginConfig.getCurrentRoomId();
				NameValuePair proomid = new BasicNameValuePair("roomid",roomId);
				ps.add(proomid);
				String url = "repairapp.do?getRepairMsg";
				return MyHttpClient.executeRequest("https://manage.repair-service.example/"+ url, ps);
		}
		@Override
		protected void onPostExecute(String result) {
			// 取消
			cpd.dismiss();
			// Sentinel strings from MyHttpClient are checked before JSON parsing; each match shows
			// a message and returns, leaving the current list on screen.
			if("error".equals(result)){
				showToast(getResources().getString(R.string.message_server_unavailable));
				return;
			}
			if("requestouttime".equals(result)){
				showToast(getResources().getString(R.string.request_outtime));
				return;
			}
			if("outtime".equals(result)){
				showToast(getResources().getString(R.string.socket_exception_error));
				return;
			}
			if("loginout".equals(result)){
				kickUser();
				return;
			}
			//对返回结果result做具体处理
			  try {
				JSONObject jsonObj =new JSONObject(result);
				// "success" is read as a string; parseBoolean gives true only for "true" in any
				// letter case. A missing key throws JSONException, which is logged below, and the
				// list stays unchanged.
				boolean isSuc=Boolean.parseBoolean(jsonObj.getString("success"));
				if(!isSuc){
					String msg =jsonObj.getString("msg");
					// A "timeout" message starts session renewal and returns; this task does not
					// re-run the query afterwards.
					if ("timeout".equals(msg)) {
						GetSessionIdTask gTask = new GetSessionIdTask();
		    			gTask.execute();
		    			return;
					}
					showToast(msg);
					// Any other failure shows the server message, changes the placeholder text
					// when offline, and makes it visible over the old list.
					if(!validateInternet()){
						no_info.setText("网络连接不可用");
					}
					no_info.setVisibility(View.VISIBLE);
					return;
				}
				String jsonStr=jsonObj.getString("obj");
				String str = "DES3_KEY_PLACEHOLDER";
				// The payload is decrypted with DES3Util.decrypt1 and a fixed key, then
				// JsonUtil.getArraylistTwo turns it into one map per row.
				jsonStr=DES3Util.decrypt1(jsonStr, str);
				repairDetails =JsonUtil.getArraylistTwo(jsonStr);
			    initTextNotice();
			    	
			    	adapter=new MyRepairAdapter(repairDetails);
			    	adapter.notifyDataSetChanged();
			    	lv_bx.setAdapter(adapter);
			    	lv_bx.setOnItemClickListener(new OnItemClickListener() {
			            @Override
			            public void onItemClick(AdapterView<?> parent, View view, int position,
			                    long id) {
			            	// The tapped row's map is wrapped in SerializableMap so it can travel
			            	// in the Bundle. Each row must carry an "id" entry, because its
			            	// toString call fails on a missing value.
			            	HashMap<String, Object> tmpHashMap = new HashMap<String, Object>();
			            	SerializableMap tmpmap=new SerializableMap();
			            	tmpHashMap=repairDetails.get(position);
			            	tmpmap.setMap(tmpHashMap);
			            	Bundle b = new Bundle();
			            	//设置传递参数
			            	b.putString("id", repairDetails.get(position).get("id").toString());
			            	b.putSerializable("repairItem", tmpmap);
			                Intent itent = new Intent(getActivity(), RepairDetail.class);
			                itent.putExtras(b);
			                startActivity(itent);
			                getActivity().overridePendingTransition(R.anim.push_left_in,
		                            R.anim.push_left_out);
			            }
			        });
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	
	
	
	//获取xsession
		class GetSessionIdTask extends AsyncTask<String, Void, String>{

			@Override
			protected String doInBackground(String... params) {
				String url="regControllerApp.do?loginforapp";
				return MyHttpClient.executeRequest2("https://manage.repair-service.example/"+ url);
			}
			@Override
			protected void onPostExecute(String result) {
				if (getActivity() == null) {
					return;
				}
				//进行xsession处理
				  if(result.equals("error")){
						showToast("连接服务器异常，请稍后再试");
						return;
				  }
				if("requestouttime".equals(result)){
					showToast(getResources().getString(R.string.request_outtime));
					return;
				}
				if("outtime".equals(result)){
					showToast(getResources().getString(R.string.socket_exception_error));
					return;
				}
				if("loginout".equals(result)){
					kickUser();
					return;
				}
				try {
					JSONObject jsonObj =new JSONObject(result);
					boolean isSuc=Boolean.parseBoolean(jsonObj.getString("success"));
					if(!isSuc){
						String msg =jsonObj.getString("msg");
						// A second "timeout" during renewal shows the server-unavailable message
						// instead of starting another renewal, so renewals never chain.
						if ("timeout".equals(msg)) {

							showToast(getResources().getString(R.string.message_server_unavailable));
							return;
						}
						showToast(msg);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				//登录session有效则发送重连广播
				Intent i=new Intent();
				// The action string must match the receiver's filter exactly, spelling included.
				i.setAction("reconect_action");
				getActivity().sendBroadcast(i);
				super.onPostExecute(result);
			}
			
		
		}
	
	
	
	// 查询维修信息
		class GetRepairByQue extends AsyncTask<String, Void, String>{

			@Override
			protected void onPreExecute() {
				// Uses cpd1, separate from cpd, so a search and a reload running together each
				// dismiss their own dialog.
				cpd1 = CustomProgressDialog.createDialog(getActivity());
				cpd1.setMessage("查询中...");
				// 显示
				cpd1.show();
				cpd1.setCanceledOnTouchOutside(false);
				super.onPreExecute();
			}
			@Override
			protected String doInBackground(String... params) {
				List<NameValuePair> ps = new ArrayList<NameValuePair>();
				roomId=loginConfig.getCurrentRoomId();
				NameValuePair proomid = new BasicNameValuePair("roomid",roomId);
				NameValuePair pquestion = new BasicNameValuePair("type",question);
				ps.add(proomid);
				ps.add(pquestion);
				String url = "repairapp.do?getRepairMsg";
				return MyHttpClient.executeRequest("https://manage.repair-service.example/" + url, ps);
			}
			@Override
			protected void onPostExecute(String result) {
				// 取消
				cpd1.dismiss();
				if("error".equals(result)){
					showToast("连接服务器异常，请稍后再试");
					return;
				}
				if("requestouttime".equals(result)){
					showToast(getResources().getString(R.string.request_outtime));
					return;
				}
				if("outtime".equals(result)){
					showToast(getResources().getString(R.string.socket_exception_error));
					return;
				}
				if("loginout".equals(result)){
					kickUser();
					return;
				}
				// 对获取的结果进行处理
				try {
					JSONObject jsonObj =new JSONObject(result);
					// 解析成功标志
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if (!isSuc) {
						  String msg=jsonObj.getString("msg");
							// On "timeout" only renewal starts and the list is kept. Other
							// failures empty the list and attach a fresh empty adapter before
							// returning.
							if ("timeout".equals(msg)) {
								GetSessionIdTask g1Task=new GetSessionIdTask();
								g1Task.execute();
							}else {
						    showToast(msg);
						    //清空数据源
							repairDetails.clear();
					    	adapter=new MyRepairAdapter(repairDetails);
					    	lv_bx.setAdapter(adapter);
					    	adapter.notifyDataSetChanged();
							}
						  return;
					}
				    String jsonStr=jsonObj.getString("obj");
				    //解密并解析json对象
				    String str = "DES3_KEY_PLACEHOLDER";
					jsonStr=DES3Util.decrypt1(jsonStr, str);
				    // Clearing first also empties the old list object that the previous adapter
				    // still holds, before the field is pointed at the new list.
				    repairDetails.clear();			    
				    repairDetails =JsonUtil.getArraylistTwo(jsonStr);
				    
				    	adapter=new MyRepairAdapter(repairDetails);
				    	lv_bx.setAdapter(adapter);
				    	adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after a successful parse and after a caught exception. The early returns
				// above skip it.
				initTextNotice();
				super.onPostExecute(result);
			}
		
		
		}
		
		// MyAdapter
		private class MyRepairAdapter extends BaseAdapter {

			private LayoutInflater mInflater;
			private List<HashMap<String, Object>> list;

			MyRepairAdapter(List<HashMap<String, Object>> list) {
				this.list = list;
				this.mInflater = LayoutInflater.from(getActivity());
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
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.bxcx_item, null);
					holder.repairDate = (TextView) convertView
							.findViewById(R.id.repair_date);
					holder.repairTitle = (TextView) convertView
							.findViewById(R.id.repair_title);
					holder.repairPro = (TextView) convertView
							.findViewById(R.id.repair_progress);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Concatenating with "" turns a missing value into the text "null". For example,
				// an absent "typename" gives "null", so the title falls back to "其他", the same as
				// an empty string.
				String time=list.get(position).get("applytime")+"";
				holder.repairDate.setText(time);
				String typename=list.get(position).get("typename")+"";
				if("".equals(typename)||"null".equals(typename)){
					holder.repairTitle.setText("其他");
				}else {
					holder.repairTitle.setText(typename);
				}
				// "state5" uses toString, so every row must have it. "1" shows as not handled in
				// room_name_text_color, "2" as in progress in green2, and any other value, for
				// example "3", as handled in gray.
				String state5=list.get(position).get("state5").toString();
				if("1".equals(state5)){
					holder.repairPro.setText("未处理");
					holder.repairPro.setTextColor(getResources().getColor(R.color.room_name_text_color));
				}else if("2".equals(state5)) {
					holder.repairPro.setText("处理中");
					holder.repairPro.setTextColor(getResources().getColor(R.color.green2));
				}else {
					holder.repairPro.setText("已处理");
					holder.repairPro.setTextColor(Color.GRAY);
				}
				
				return convertView;
			}

			/**
			 * Cached in the row's tag so that recycled rows skip the three findViewById lookups.
			 */
			private class ViewHolder {

				TextView repairDate;
				TextView repairTitle;
				TextView repairPro;
			
			}
		}
}
