/*
 * Shows one authorization request from intent extras and lets a householder approve or refuse it.
 * Approval needs a date from the date picker, a network check, a role check and a date check, and
 * then AccreditTask posts the request. On success it records the approval in DBAdapter, closes the
 * screen and sends a JSON chat message over the shared XMPP connection to the applicant's number.
 * Refusal only updates the local record through DBAdapter. A ContacterReceiver is registered in
 * onCreate and unregistered in onDestroy, so the two must stay paired.
 */
package com.fenlenia.dgj.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.db.DBAdapter;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.manager.XmppConnectionManager;
import com.fenlenia.dgj.receiver.ContacterReceiver;
import com.fenlenia.dgj.task.GetSessionTask;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.DateUtil;
import com.fenlenia.dgj.util.JsonUtil;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.TimestampTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;
import org.json.JSONObject;

public class AccreditMessage extends ActivitySupport{
	private XMPPConnection connection;
	private ChatManager chatManager;
	private TextView tv_accreditTime,tv_apply_room,tv_apply_name,tv_apply_phone;
	/**
	 * Holds the chosen expiry date; it stays empty until the picker's callback sets it, and the
	 * pass handler checks for that before starting the task.
	 */
	private String accreditTime = "";
	private String time,applyName,applyNum,type,cellName;
	private TextView tv_tpye,tv_house;
	private RelativeLayout re_time;
	private CustomProgressDialog cpd;
	private LoginConfig loginConfig;
	private DGJApplication dgjApplication;
	private ContacterReceiver receiver; 
	private DatePickerDialog dpd = null;
	private ImageView im_date,im_back;
	private Button pass,refuse;
	/**
	 * dispose comes from the intent; "agree" or "refuse" marks a request already handled and
	 * switches the screen to read-only.
	 */
	private String id,title,content,dispose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acc_message);
		dgjApplication = getDGJApplication();
		loginConfig = dgjApplication.getLoginConfig();
		receiver = new ContacterReceiver(this, loginConfig);
		IntentFilter filter = new IntentFilter();
		// The receiver only hears "outtimenotice" broadcasts, and only while this activity exists.
		filter.addAction("outtimenotice");
		// 注册广播
		registerReceiver(receiver, filter);
		findView();
		init();
	}
	
	@Override
	public void onDestroy(){
		unregisterReceiver(receiver); 
		super.onDestroy();
	}
	
	protected void findView(){
		pass = (Button) findViewById(R.id.btn_pass);
		refuse = (Button) findViewById(R.id.btn_refuse);
		tv_house = (TextView) findViewById(R.id.current_house);
		tv_tpye = (TextView) findViewById(R.id.tv_type1);
		re_time = (RelativeLayout) findViewById(R.id.relativeLayout_timepicker);
		tv_accreditTime = (TextView) findViewById(R.id.apply_time);
		tv_apply_room = (TextView) findViewById(R.id.apply_room);
		tv_apply_name = (TextView) findViewById(R.id.apply_name);
		tv_apply_phone = (TextView) findViewById(R.id.apply_phone);
		im_back = (ImageView) findViewById(R.id.btn_msg__back);
		im_date = (ImageView) findViewById(R.id.im_apply_time);
	}
	protected void init(){
		// Reads the connection from XmppConnectionManager and takes its ChatManager right away, so
		// a connection must already exist when the screen opens.
		connection = XmppConnectionManager.getInstance().getConnection();
		chatManager = connection.getChatManager();
		tv_house.setText(loginConfig.getDefHouse());
		Intent i = getIntent();
		id = i.getStringExtra("id");
		title = i.getStringExtra("title");
		time = i.getStringExtra("sendTime");
		content = i.getStringExtra("content");
		cellName = i.getStringExtra("cellName");
		applyName = i.getStringExtra("applyName");
		applyNum = i.getStringExtra("applyNum");
		dispose = i.getStringExtra("dispose");
		// A handled request hides both buttons and the picker icon, disables the time row and
		// shows the message's send time in grey instead of a pickable date.
		if("agree".equals(dispose)||"refuse".equals(dispose)){
			pass.setVisibility(View.GONE);
			refuse.setVisibility(View.GONE);
			tv_accreditTime.setTextColor(getResources().getColor(R.color.gray_text));
			tv_accreditTime.setText(time);
			im_date.setVisibility(View.GONE);
			re_time.setEnabled(false);
		}else{
			re_time.setEnabled(true);
			pass.setVisibility(View.VISIBLE);
			refuse.setVisibility(View.VISIBLE);
			im_date.setVisibility(View.VISIBLE);
		}
		type = i.getStringExtra("applyType");
		tv_apply_room.setText(cellName);
		tv_apply_name.setText(applyName);
		tv_apply_phone.setText(applyNum);
		tv_tpye.setText(type);
		im_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});
		re_time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Ignores rapid repeat taps so that two date dialogs cannot stack up.
				if (AndroidTool.isFastDoubleClick()) {
					return;
				}
				Date date = new Date();
				// The picker opens on the current day because the calendar is set to now.
				Calendar calendar = Calendar.getInstance(Locale.CHINA);
				calendar.setTime(date);
				dpd = new DatePickerDialog(AccreditMessage.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int month, int dayOfMonth) {
								// DatePicker months start at 0, hence the +1. Parts are not
								// zero-padded, so month 2 and day 5 become "-3-5", and this exact
								// string is sent as effectivetime.
								String s = year + "-" + (month + 1) + "-" + dayOfMonth;
								tv_accreditTime.setText(s);
								accreditTime=s;
							}
						}, calendar.get(Calendar.YEAR), calendar
								.get(Calendar.MONTH), calendar
								.get(Calendar.DAY_OF_MONTH));
				
				dpd.show();
		}});
		pass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String curDate = TimestampTool.getCurrentDate();
				// The checks run in order: network, householder role, a picked date, then the date
				// test. Only the first check that fails shows its toast.
				if(validateInternet()){
					if(!"户主".equals(loginConfig.getRole())){
						showToast("对不起您不是户主，没有授权权限");
					}else if(accreditTime == ""){
						showToast("请填写授权期限");
					}else if(!TimestampTool.compareTwoDays(curDate, accreditTime)){
						showToast("授权期限选择有误，请选择今天之后的日期");
					}else{
				AccreditTask aTask = new AccreditTask();
				aTask.execute();
			}}}
		});
		refuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!"户主".equals(loginConfig.getRole())){
					showToast("对不起您不是户主，没有授权权限");
				}else{
					// Refusal writes only to the local database. It makes no server request and
					// sends no chat message.
					DBAdapter.updateDisposeRefuse(id);
					showToast("处理完成");
					finish();
				}
			}
		});
	}
	
	class AccreditTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// The dialog is created on the UI thread here and dismissed first thing in
			// onPostExecute, whatever the result.
			cpd = CustomProgressDialog.createDialog(AccreditMessage.this);
			cpd.setMessage("授权中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair papplyname = new BasicNameValuePair("name", applyName);
			// time is the message's sendTime extra, not the chosen date; the chosen date travels
			// as effectivetime.
			NameValuePair ptime = new BasicNameValuePair("time", time);
			NameValuePair ptype = new BasicNameValuePair("type", type);
			NameValuePair proomid = new BasicNameValuePair("roomid", loginConfig.getCurrentRoomId());
			NameValuePair pflag = new BasicNameValuePair("flag", "1");
			NameValuePair peffectivetime = new BasicNameValuePair("effectivetime", accreditTime);
			NameValuePair papplynum = new BasicNameValuePair("username", applyNum);
			ps.add(papplyname);
			ps.add(peffectivetime);
			ps.add(ptype);
			ps.add(proomid);
			ps.add(pflag);
			ps.add(ptime);
			ps.add(papplynum);
			String url = "regControllerApp.do?applyAuthorization";
			// MyHttpClient returns either the response body or one of the marker strings tested in
			// onPostExecute.
			return MyHttpClient.executeRequest("https://manage.example/" + url, ps);
		}
		@Override
		protected void onPostExecute(String result) { 
			cpd.dismiss();
			// The marker strings are checked before JSON parsing, so any other response is treated
			// as JSON.
			if ("error".equals(result)) {
				//发生错误
				toastError();
			} else if ("requestouttime".equals(result)) {
				//连接服务器超时
				showToast(getResources().getString(R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				//连接服务器异常
				showToast(getResources().getString(R.string.socket_exception_error));
			} else if ("loginout".equals(result)) {
				//账号在其他地方登录（被踢）
				kickUser();
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// success is read as a string; Boolean.parseBoolean gives true only for "true"
					// in any letter case, and anything else counts as failure.
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if (isSuc) {
						// The local record is marked as agreed before finish(). finish() does not
						// stop this method, so the chat message below is still sent.
						DBAdapter.updateDisposeAgree(id,accreditTime);
						showToast("授权成功");
						finish();
						//授权成功后向住户号发送消息告知授权成功
						Chat chat = chatManager.createChat(applyNum + "@" + connection.getServiceName(), null);
						sendMessage(chat);
					}else{
						String msg = jsonObj.getString("msg");
						if("timeout".equals(msg)){
							//更新session
							GetSessionTask gTask = new GetSessionTask(AccreditMessage.this);
							gTask.execute();
						}else {
							showToast(msg);
							return;
						}
					}
				}catch(JSONException e){
					showToast(getResources().getString(R.string.xml_parser_failed));
					e.printStackTrace();
					return;
				}catch (IllegalStateException e){
			    	Intent i = new Intent();
			    	i.setAction("reconect_action");
			    	sendBroadcast(i);
			    }
				// Reached only on success, on a session timeout, or after the reconnect broadcast;
				// the other branches return early.
				super.onPostExecute(result);
			}
		}
	}
	
	/**
	 * Builds the approval notice as a map, turns it into JSON with JsonUtil and sends it through
	 * the given chat. Send failures are only logged.
	 */
	protected void sendMessage(Chat chat){
		Map<String, Object> map = new HashMap<String, Object>();
		String curTime = DateUtil.getCurDateStr();
		map.put("content", "您的申请授权已被通过!");
		map.put("roomid",loginConfig.getCurrentRoomId());
		map.put("title","授权通过");
		map.put("houseName", "个人信息");
		map.put("file", "");
		map.put("sendTime", curTime);
		map.put("houseName", "个人信息");
		JSONObject jsonobject = new JSONObject();
        try {
        	jsonobject = JsonUtil.setJosn(map);
		} catch (Exception e) {
			e.printStackTrace();
		}
        // If setJosn throws, the empty JSONObject made above is sent, whose text is "{}".
        String message=String.valueOf(jsonobject);
		if (!"".equals(message)) {
			try {
				chat.sendMessage(message);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
	}
	
}
