/*
 * Lets a resident file a repair request and alerts the cell's administrators over XMPP chat. After
 * the activity is created, the fragment binds its views and reads the account, room and cell from
 * the application's LoginConfig. It then starts two requests at once: one fills the repair-type
 * spinner and one loads the administrator accounts. The submit button checks the network, the
 * role, a type or description and the appointment date, then SendRepairTask posts the form. On
 * success each loaded administrator gets a chat message and the host activity finishes. Every task
 * reads the server reply the same way: sentinel strings such as "error" or "loginout" are checked
 * first, otherwise the reply is a JSON object with success, msg and obj, and a "timeout" msg
 * starts GetSessionIdTask.
 */
package com.fenlenia.dgj.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlenia.dgj.activity.Login;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.manager.XmppConnectionManager;
import com.fenlenia.dgj.service.IMChatService;
import com.fenlenia.dgj.service.ReConnectService;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.DES3Util;
import com.fenlenia.dgj.util.JsonUtil;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.TimestampTool;
import com.fenlenia.dgj.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are shared state: listeners write them on the UI thread and the AsyncTasks read or
 * replace them, so a task submits whatever the fields hold when it runs.
 */
public class BXSQFragment extends Fragment{

	private Spinner sp_repair;
	private View coView;
	private TextView tv_ordertime;
	private DatePickerDialog dpd = null;
	private TimePickerDialog tpd = null;
	private String orderTime;
	private String commitTime;
	private String now;
	private String phoneNum;
	private EditText et_info;
	private ImageView btn_changePhone;
	private Button btn_commit;
	private ArrayAdapter<String> adapter2;
	/**
	 * Replaced by GetAdminUserTask; each map's "username" value becomes a chat address on submit,
	 * and while the list is empty no one is notified and the screen does not close.
	 */
	private List<HashMap<String,Object>> adminUsers = new ArrayList<HashMap<String,Object>>();
	/**
	 * Repair types from the server; the spinner labels are built in this list's order, so a
	 * spinner position is also an index into it when reading "id".
	 */
	private List<HashMap<String,Object>> otherRepairs = new ArrayList<HashMap<String,Object>>();
	/**
	 * Label of the selected repair type; it starts empty so the submit check can require either a
	 * type or a description, and it is reset to empty after a notified submission.
	 */
	private String type = "";
	private String roomId;
	private CustomProgressDialog cpd = null;
	private String repairTypeId; //返回给服务器的是其他报修的id
	private String cellId;
	private EditText et_desc;
	private String desc;
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;
	private TextView tv_house;
	private ChatManager chatManager;
	private XMPPConnection connection;
	private String chatTo;
	private RelativeLayout datepicker;
	private EditText et_otherType;
	private Spinner sp_timearea;
	/**
	 * Selected appointment period, sent as qutertime; it stays null until sp_timearea reports a
	 * selection.
	 */
	private String timearea;
	private SharedPreferences preferences;
	protected boolean isVisible;
	/**
	 * Backing list of the sp_repair adapter, cleared and refilled on every GetTypeTask reply that
	 * builds the spinner.
	 */
	private List<String> list = new ArrayList<String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Whatever happens to the cached view here, the method always ends by inflating a new
		// layout, so coView and the returned view are always that last inflation, which findView
		// later searches.
		if(coView == null){
			coView = inflater.inflate(R.layout.apply_repair, null);
		}  
		ViewGroup parent = (ViewGroup) coView.getParent();  
        if (parent != null) {  
            parent.removeView(coView);  
        }  
        coView = inflater.inflate(R.layout.apply_repair, null);
        return coView;
	}

	/**
	 * Must run before init, which dereferences every field bound here.
	 */
	protected void findView() {
		tv_ordertime = (TextView) coView.findViewById(R.id.ordertime);
		et_info = (EditText) coView.findViewById(R.id.user_phone);
		btn_changePhone = (ImageView) coView.findViewById(R.id.im_change_num);
		tv_house = (TextView) coView.findViewById(R.id.tv_house);
		btn_commit = (Button) coView.findViewById(R.id.btn_bx_commit);
		sp_repair = (Spinner) coView.findViewById(R.id.sp_other);
		et_desc = (EditText) coView.findViewById(R.id.et_desc);
		datepicker = (RelativeLayout) coView.findViewById(R.id.relativeLayout7);
		sp_timearea = (Spinner) coView.findViewById(R.id.sp_time_area);
	}

	/**
	 * Copies identity data out of LoginConfig and caches the XMPP connection and its ChatManager,
	 * which SendRepairTask later uses to notify administrators.
	 */
	protected void init() {
		LocationManager locationManager = (LocationManager)(getActivity().getSystemService(Context.LOCATION_SERVICE));
		dgjApplication = (DGJApplication) getActivity().getApplication();
		loginConfig = dgjApplication.getLoginConfig();
		phoneNum = loginConfig.getUsername();
		roomId = loginConfig.getCurrentRoomId();
		cellId = loginConfig.getCurrentCellId();
		tv_house.setText(loginConfig.getDefHouse());
		et_info.setText(phoneNum);
		connection = XmppConnectionManager.getInstance().getConnection();
		chatManager = connection.getChatManager();
        cellId = loginConfig.getCurrentCellId();
		btn_commit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// AndroidTool.isFastDoubleClick filters repeated taps, so a quick second tap
				// cannot start a second SendRepairTask.
				if(!AndroidTool.isFastDoubleClick()){
					desc = et_desc.getText().toString();
					String curDate = TimestampTool.getCurrentDate();
					if(validateInternet()){
						phoneNum = et_info.getText().toString();
						// Accounts whose role string is 其他 are refused before any field is
						// checked.
						if("其他".equals(loginConfig.getRole())){
							showToast("对不起，您没有报修权限");
						}else{
							// Both must be empty to block: an empty type with a non-empty
							// description passes, and so does a selected type with no description.
							if("".equals(type)&&"".equals(desc)){
								showToast("请至少选择一个报修类型");
							}else{
								// orderTime is null until the date dialog sets it, so the null
								// case is the usual unset one.
								if(orderTime == "" || orderTime==null){
									showToast("为了顺利帮您安排维修，请设置一个预约时间");
								}else{
									// A true result is treated as an invalid appointment day and
									// rejected with a toast asking for today or a later date.
									boolean compare = TimestampTool.compareTwoDays2(curDate, orderTime);
									if(compare){
										showToast("授权期限选择有误，请选择今天或今天之后的日期");
									}else {
								        // commitTime records the submission moment to the second
								        // in 24-hour form and is sent as applyTime.
								        Date date = new Date();
								        SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								        commitTime = sim.format(date);
								        SendRepairTask repairTask = new SendRepairTask();
								        repairTask.execute();
									}
							}
						}
					}
				  }
				}
			}
		});
		
		sp_timearea.setPrompt("请选择预约时间段");
		// Both callbacks read the spinner's current item, so timearea always mirrors what is
		// displayed.
		sp_timearea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				Spinner sp = (Spinner) parent;  
			    timearea = sp.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Spinner sp = (Spinner) parent;  
	            timearea = sp.getSelectedItem().toString();
			}
		});
		btn_changePhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!AndroidTool.isFastDoubleClick()){
					// Only makes the phone field focusable; the number read on submit is whatever
					// et_info holds then.
					et_info.setFocusable(true);
				}
			}
		});
		// The dialog opens on today's date; onDateSet adds 1 because DatePicker months are
		// zero-based, and no zero padding is added, so month index 2, day 5 of a year gives
		// year-3-5.
		datepicker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!AndroidTool.isFastDoubleClick()){
					Date date = new Date();      
					Calendar calendar = Calendar.getInstance(Locale.CHINA);      
					calendar.setTime(date);  
					dpd = new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
							tv_ordertime.setText(date);
							orderTime = date;
						}
						}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
						dpd.show(); 
						dpd.setCanceledOnTouchOutside(false);
				}
			}
		});
	}

	/**
	 * Both requests run concurrently with no ordering between them; GetSessionIdTask calls this
	 * again after a session refresh, which reloads types and admins.
	 */
	protected void initData() {
		if(validateInternet()){
			if("其他".equals(loginConfig.getRole())){
				showToast("对不起，你没有权限进行报修");
			}else{
				GetTypeTask rTask = new GetTypeTask();
				rTask.execute();
				GetAdminUserTask gaTask = new GetAdminUserTask();
				gaTask.execute();
			}
		}
	}

	/**
	 * The order findView, init, initData matters: init needs the bound views and initData needs
	 * loginConfig and cellId set by init.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		findView();
		init();
		initData();
		super.onActivityCreated(savedInstanceState);
	}

	
	public void showToast(String str) {
		ToastUtils.showToast(getActivity(), str);
	}

	/**
	 * 验证网络 true：能够连接上
	 */
	public boolean validateInternet() {
		ConnectivityManager con = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (con == null) {
			showToast(getResources().getString(
					R.string.network_not_connected));
			return false;
		} else {
			// 网络类型
			NetworkInfo[] info = con.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
			showToast(getResources().getString(
					R.string.network_not_connected));
			return false;
		}
	}
	
	/**
	 * 重新连接到服务器
	 */
	public void reConnect(final XMPPConnection con) {
		try {
			con.connect();
			if (con.isConnected()) {
				// 重新发送在线状态
				Presence presence = new Presence(Presence.Type.available);
				con.sendPacket(presence);
			}
		} catch (XMPPException e) {
			Log.e("ERROR", "XMPP连接失败!", e);
			reConnect(con);
		} catch (IllegalStateException ex) {
			try {
				// 重新发送在线状态
				Presence presence = new Presence(Presence.Type.available);
				con.sendPacket(presence);
				Log.e("ERROR", "已经连入服务器");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 踢人逻辑
	 */
	public void kickUser(){
		dgjApplication.disconn();
		final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
	    dlg.show();
	    dlg.setCanceledOnTouchOutside(false);
	    Window window = dlg.getWindow();
	    window.setContentView(R.layout.blend_dialog_preview_layout);
	    TextView cancel = (TextView) window.findViewById(R.id.blend_dialog_cancle_btn);
	    TextView relogin = (TextView) window.findViewById(R.id.blend_dialog_relogin);
	    cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				dgjApplication.clearLoginConfig(loginConfig);
				dgjApplication.exit();
				//停止service
				stopService();
				System.exit(0);
			}
		});
	    relogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dgjApplication.clearLoginConfig(loginConfig);
				dgjApplication.exit();
				//停止service
				stopService();
				
				Intent i = new Intent();
				i.setClass(getActivity(), Login.class);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.silde_up_in, R.anim.silde_up_out);
			}
		});
	}
	
	/**
	 * Stops both the chat service and the reconnect service, so neither restarts the connection
	 * after logout.
	 */
	public void stopService(){
		Intent chatServer = new Intent(getActivity(),IMChatService.class);
        getActivity().stopService(chatServer);
        Intent reConnectService = new Intent(getActivity(),ReConnectService.class);
        getActivity().stopService(reConnectService);
	}
	
	/**
	 * Loads administrator accounts for cellId; on success adminUsers is replaced, and any other
	 * outcome leaves the previous list in place.
	 */
	class GetAdminUserTask extends AsyncTask<String , Void, String> {

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
            NameValuePair pcellid = new BasicNameValuePair("cellid", cellId);
            ps.add(pcellid);
			String url = "regControllerApp.do?getAdminByUser";
			String result = MyHttpClient.executeRequest("https://manage.example/" + url, ps);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				if("error".equals(result)){
					showToast(getResources().getString(R.string.message_server_unavailable));
				} else if("requestouttime".equals(result)){
					showToast(getResources().getString(R.string.request_outtime));
				} else if("outtime".equals(result)){
					showToast(getResources().getString(R.string.socket_exception_error));
				}else if("loginout".equals(result)){  //被踢
					kickUser();
				}else {
					JSONObject jsonObj = new JSONObject(result);
					// parseBoolean yields true only for the text "true" in any case; a missing key
					// throws JSONException, which shows the connection toast.
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if (!isSuc) {
						jsonObj.getString("msg");
					} else {  //获取数据
						String jsonStr = jsonObj.getString("obj");
						adminUsers = JsonUtil.getArraylistTwo(jsonStr);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showToast("连接服务器异常，请稍后再试");
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Renews the server session with a parameterless request; on success it reloads data through
	 * initData and broadcasts reconect_action so the XMPP link is rebuilt.
	 */
	class GetSessionIdTask extends AsyncTask<String , Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String url = "regControllerApp.do?loginforapp";
            String result = MyHttpClient.executeRequest2("https://manage.example/" + url);
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
           // The fragment may be detached when the reply arrives; without an activity,
           // getResources and the broadcast below cannot be used.
           if(getActivity() == null){
               return;
           }
           if(result.equals("error")){
               showToast(getResources().getString(R.string.message_server_unavailable));
            }else if("requestouttime".equals(result)){
                showToast(getResources().getString(R.string.request_outtime));
            } else if("outtime".equals(result)){
                showToast(getResources().getString(R.string.socket_exception_error));
            }else if("loginout".equals(result)){  //被踢
                kickUser();
            }else{
            	try {
            		JSONObject jsonObj = new JSONObject(result);
            		boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
            		if (!isSuc) {
            			String msg = jsonObj.getString("msg");
            			if ("timeout".equals(msg)) {
            				showToast(getResources().getString(R.string.message_server_unavailable));
            				return;
            			}else {
            				showToast(msg);
            				return;
            			}
            		}
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            	// Reached both on success and when the reply could not be parsed as JSON, since
            	// the catch only logs and falls through.
            	initData();
                //重连xmpp
                Intent i = new Intent();
                i.setAction("reconect_action");
                getActivity().sendBroadcast(i);
                super.onPostExecute(result);
            }
        }
    }
	
	/**
	 * Fetches repair types for cellId and rebuilds sp_repair from them; the obj payload is
	 * decrypted with DES3Util before it is parsed.
	 */
	class GetTypeTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair pcellid = new BasicNameValuePair("cellid", cellId);
            ps.add(pcellid);
			String url = "repairapp.do?getRepairType";
			String result = MyHttpClient.executeRequest("https://manage.example/" + url, ps);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if("error".equals(result)){
				showToast(getResources().getString(R.string.message_server_unavailable));
			}else if("requestouttime".equals(result)){
				showToast(getResources().getString(R.string.request_outtime));
			}else if("outtime".equals(result)){
				showToast(getResources().getString(R.string.socket_exception_error));
			}else if("loginout".equals(result)){  //被踢
				kickUser();
			}else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if (isSuc) {  //获取数据
						String jsonStr = DES3Util.decrypt1(jsonObj.getString("obj"), "DES3_KEY_PLACEHOLDER");
						otherRepairs = JsonUtil.getArraylistTwo(jsonStr);
						list.clear();
						// Labels come from each map's "type" value in list order, which keeps
						// spinner positions aligned with otherRepairs.
						for(int j=0;j<otherRepairs.size();j++){
							list.add(otherRepairs.get(j).get("type").toString());
						}
						adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, list);
						adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						sp_repair.setAdapter(adapter2);
						sp_repair.setPrompt("请选择报修类型");
						// Spinner normally reports its initial position 0 after layout, so the
						// first type and its id become selected without a tap.
						sp_repair.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								Spinner sp = (Spinner) parent;  
							    type = sp.getSelectedItem().toString();
							    repairTypeId = otherRepairs.get(position).get("id").toString();
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
					}else{
						String msg = jsonObj.getString("msg");
						if ("timeout".equals(msg)) {
							// A timed-out session is renewed, and GetSessionIdTask then reruns
							// initData, which repeats this request.
							GetSessionIdTask gTask = new GetSessionIdTask();
							gTask.execute();
						}else if("暂无报修类型".equals(msg)){
							// With no types the spinner shows one placeholder entry whose listener
							// does nothing, so type stays empty and only a description can pass
							// the submit check.
							list.clear();
							list.add("其他");
							adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, list);
							adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							sp_repair.setAdapter(adapter2);
							sp_repair.setPrompt("请选择报修类型");
							sp_repair.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> parent,
										View view, int position, long id) {
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {
								}
							});
							showToast("抱歉，您当前小区暂无其他报修类型");
						}else {
							showToast(msg);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}
	
	/**
	 * Submits the repair form and, on success, notifies administrators by chat.
	 */
	class SendRepairTask extends AsyncTask<String , Void, String> {

		@Override
		protected void onPreExecute() {
			// The dialog is created on the UI thread before the request and dismissed first thing
			// in onPostExecute, whatever the outcome.
			cpd = CustomProgressDialog.createDialog(getActivity());
			cpd.setMessage("提交中...");
	        cpd.show();
	        cpd.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

        @Override
		protected String doInBackground(String... params) {
			// The values are read from the fields when the background thread runs, so the request
			// carries the form state at that moment.
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair ptype = new BasicNameValuePair("repairType",repairTypeId);
			NameValuePair ptime = new BasicNameValuePair("time", orderTime);
			NameValuePair papptime = new BasicNameValuePair("applyTime", commitTime);
			NameValuePair pques = new BasicNameValuePair("questionDes", desc );
			NameValuePair proomid = new BasicNameValuePair("roomid", roomId);
			NameValuePair pphonenum = new BasicNameValuePair("phoneNum", phoneNum);
			NameValuePair pcellid = new BasicNameValuePair("cellid", cellId);
			NameValuePair pqutertime = new BasicNameValuePair("qutertime", timearea);
		    ps.add(ptime);
			ps.add(ptype);
			ps.add(pphonenum);
			ps.add(proomid);
			ps.add(pques);
			ps.add(papptime);
			ps.add(pcellid);
			ps.add(pqutertime);
			String url = "repairapp.do?saveRepair";
			String result = MyHttpClient.executeRequest("https://manage.example/" + url, ps);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			if("error".equals(result)){
				showToast("连接服务器异常，请稍后再试");
			}else if(getResources().getString(R.string.conn_outtime_error).equals(result)){
				showToast(getResources().getString(R.string.socket_exception_error));
			}else if("loginout".equals(result)){  //被踢
				kickUser();
			}else{
				try {
					JSONObject jsonObj = new JSONObject(result);
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if (!isSuc) {
				        String msg = jsonObj.getString("msg");
				        // Only the session is renewed here; the repair itself is not resent, so
				        // the user must submit again.
				        if("timeout".equals(msg)){ //登录超时
                        	GetSessionIdTask getSessionIdTask = new GetSessionIdTask();
                        	getSessionIdTask.execute();
                        }else{
                        	showToast(msg);
                        	return;
                        }
					}else{
						showToast("提交成功，请留意报修详情中的派工信息");
						// Each administrator is addressed as username@serviceName with no message
						// listener; a failed send is logged and the loop goes on to the rest.
						if(adminUsers.size()!=0){
							for(int i=0;i<adminUsers.size();i++){
								Chat chat = chatManager.createChat(adminUsers.get(i).get("username")+"@"+connection.getServiceName(),null);
				           		try {
				           			chat.sendMessage("您有一条新的报修申请，请注意查看并及时处理！");
				           		} catch (XMPPException e) {
				           		    e.printStackTrace();
				           		}
							}
							// The reset and finish happen only inside the non-empty branch, so
							// with no administrators loaded the form stays open after a successful
							// submit.
							type = "";
							getActivity().finish();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}

	};
}
