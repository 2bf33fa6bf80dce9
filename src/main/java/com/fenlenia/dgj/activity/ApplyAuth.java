/*
 * Collects an authorization request from an applicant to a householder for a chosen room and
 * submits it in one of two ways. When the launching intent carries extras (username, password,
 * question, answer, role), the form registers a new user through ApplyRoomTask and on success goes
 * to the login screen. Without extras, ApplyRoom2Task checks the logged-in user's request with the
 * server, and on success applyMessage sends it as a JSON chat message to the householder over the
 * shared XMPP connection. Fields filled by the submit click and by onActivityResult are shared
 * with both tasks, so a cell must be picked before any submit passes checkCommit.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.entity.PickDialog;
import com.fenlenia.dgj.intface.PickDialogListener;
import com.fenlenia.dgj.manager.XmppConnectionManager;
import com.fenlenia.dgj.receiver.ContacterReceiver;
import com.fenlenia.dgj.task.GetSessionTask;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.DateUtil;
import com.fenlenia.dgj.util.JsonUtil;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请授权
 * 
 * @ClassName ApplyAuth.java
 */
public class ApplyAuth extends ActivitySupport {

	private Spinner sp_applyType;
	private EditText et_masterNum, et_masterName, et_applyName, et_applyNum;
	private Button btn_apply;
	private ImageView btn_back;
	private RelativeLayout re_cell, re_leixing;
	private TextView tv_roomName, tv_leixing;
	/**
	 * Snapshot of the form taken on each submit click; the tasks and applyMessage read these
	 * fields rather than the views. applyType is also updated when a type is picked.
	 */
	private String masterNum, masterName, applyName, applyNum, cellName,
			applyType;
	/**
	 * The three fixed applicant types offered by the type picker; each label's index becomes its
	 * "id" in list.
	 */
	private final String[] arr = { "家人", "租客", "其他" };
	/**
	 * Set only by onActivityResult from the cell picker and stays null until a cell is chosen,
	 * which checkCommit rejects.
	 */
	private String roomid;

	private ContacterReceiver receiver;
	private LoginConfig loginConfig;

	private DGJApplication dgjApplication;
	private XMPPConnection connection;
	private ChatManager chatManager;

	/**
	 * Rows for PickDialog, built once in init, each a map of "name" to a label and "id" to its
	 * index.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private PickDialog pd;
	/**
	 * Launch extras; non-null selects the registration path (ApplyRoomTask) instead of the
	 * logged-in path (ApplyRoom2Task).
	 */
	private Bundle b;

	/**
	 * Shared by both tasks: each onPreExecute replaces it, and onPostExecute dismisses whichever
	 * dialog was created last.
	 */
	private CustomProgressDialog cpd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_auth);

		dgjApplication = getDGJApplication();
		dgjApplication.addActivity(this);
		loginConfig = dgjApplication.getLoginConfig();

		// The receiver handles "outtimenotice" broadcasts for as long as the activity lives;
		// onDestroy unregisters it, so the two calls must stay paired.
		receiver = new ContacterReceiver(this, loginConfig);
		IntentFilter filter = new IntentFilter();
		filter.addAction("outtimenotice");
		registerReceiver(receiver, filter);
		// findView must run before init, because init sets text and listeners on the views it
		// looks up.
		findView();
		init();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * findViewById
	 */
	protected void findView() {

		re_cell = (RelativeLayout) findViewById(R.id.relativeLayout_cell);
		et_masterNum = (EditText) findViewById(R.id.et_master_num);
		et_masterName = (EditText) findViewById(R.id.et_master_name);
		et_applyName = (EditText) findViewById(R.id.et_apply_name);
		et_applyNum = (EditText) findViewById(R.id.et_apply_num);
		tv_roomName = (TextView) findViewById(R.id.room_name);
		tv_leixing = (TextView) findViewById(R.id.textView_leixing);
		btn_back = (ImageView) findViewById(R.id.btn_apply_back);
		btn_apply = (Button) findViewById(R.id.btn_apply_commit);
		re_leixing = (RelativeLayout) findViewById(R.id.relativeLayout_apply_leixing);

	}

	/**
	 * 初始化
	 */
	protected void init() {
		// With extras, the applicant number and type come from the caller; otherwise they come
		// from the stored login and the first type label.
		b = this.getIntent().getExtras();
		if (b != null) {
			et_applyNum.setText(b.getString("username"));
			tv_leixing.setText(b.getString("role"));
		} else {
			et_applyNum.setText(loginConfig.getUsername());
			tv_leixing.setText(arr[0]);
		}
		// Example: for the three labels this adds {name=arr[0], id=0}, {name=arr[1], id=1} and
		// {name=arr[2], id=2}.
		for (int i = 0; i < arr.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", arr[i]);
			map.put("id", i);
			list.add(map);
		}

		// Needs the manager to hold a connection already; chatManager is used later by
		// applyMessage.
		connection = XmppConnectionManager.getInstance().getConnection();
		chatManager = connection.getChatManager();

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});

		btn_apply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// isFastDoubleClick ignores rapid repeated taps, so one submission does not start
				// two tasks.
				if (!AndroidTool.isFastDoubleClick()) {
					masterName = et_masterName.getText().toString();
					// Only masterNum is trimmed, since checkCommit compares it with the username
					// and applyMessage turns it into a chat address.
					masterNum = et_masterNum.getText().toString().trim();
					applyName = et_applyName.getText().toString();
					applyNum = et_applyNum.getText().toString();
					cellName = tv_roomName.getText().toString();
					applyType = tv_leixing.getText().toString();
					// The order is network check, then field validation, then the choice of task
					// by whether launch extras exist.
					if (validateInternet()) {
						if (checkCommit()) {
							if(b!=null){
								ApplyRoomTask aTask = new ApplyRoomTask();
								aTask.execute();
							}else{
								ApplyRoom2Task a2Task = new ApplyRoom2Task();
								a2Task.execute();
							}
						}
					}
				}
			}
		});

		re_leixing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!AndroidTool.isFastDoubleClick()) {
					pd = new PickDialog(ApplyAuth.this, "请选择授权人类型",
							"name", new PickDialogListener() {

								@Override
								public void onListItemClick(int position,
										String name, String id) {
									// The chosen label overwrites applyType and the displayed
									// type; the id passed back is not used.
									applyType = name;
									tv_leixing.setText(applyType);
								}

								@Override
								public void onCancel() {

								}
							});
					pd.show();

					// A zero-delay post still runs after pd.show() returns, on a later pass of the
					// main looper, so the list is filled once the dialog is showing.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							pd.initListViewData(list);
						}
					}, 0);
				}
			}
		});

		re_cell.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!AndroidTool.isFastDoubleClick()) {
					Intent intent = new Intent(ApplyAuth.this,
							ChooseCell.class);
					// Request code 10 is not checked in onActivityResult, which relies on non-null
					// data and resultCode 0 instead.
					startActivityForResult(intent, 10);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// A resultCode of 0 is RESULT_CANCELED in Android, but here it is the code that
			// carries the chosen cell, so the picker must return 0 along with the extras roomName
			// and roomid.
			if (resultCode == 0) {
				cellName = data.getStringExtra("roomName").toString();
				tv_roomName.setText(cellName);
				roomid = data.getStringExtra("roomid");
			}
		}
	}

	/**
	 * 老用户申请加入房屋提交
	 */
	protected void applyMessage() {
		// The householder's number is converted to a chat address by StringUtil.getJidByName, and
		// the message goes straight to that user.
		String JidByName = StringUtil.getJidByName(masterNum);
		String curTime = DateUtil.getCurDateStr();
		Chat newchat = chatManager.createChat(JidByName, null);
		// Payload keys of the chat message; houseName and title both carry the same fixed label.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("masterName", masterName);
		map.put("masterNum", masterNum);
		map.put("applyName", applyName);
		map.put("applyNum", applyNum);
		map.put("cellName", cellName);
		map.put("applyType", applyType);
		map.put("roomid", roomid);
		map.put("sendTime", curTime);
		map.put("houseName", "申请授权");
		map.put("title", "申请授权");
		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject = JsonUtil.setJosn(map);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// String.valueOf gives the object's JSON text, and even an empty object yields "{}", so
		// the length check passes.
		String massage = String.valueOf(jsonobject);
		if (massage.length() > 0) {
			// When sending fails, a toast and return keep the user on the form so they can send
			// again; only a send that goes through reaches the success toast and the navigation.
			try {
				newchat.sendMessage(massage);
			} catch (XMPPException e) {
				showToast("申请信息发送失败，请重新发送");
				e.printStackTrace();
				return;
			} catch (IllegalStateException e) {
				showToast("服务器连接异常，请检查网络连接");
				e.printStackTrace();
				return;
			}
		} else {
			Toast.makeText(ApplyAuth.this, "请输入信息", Toast.LENGTH_SHORT).show();
		}
		Toast.makeText(ApplyAuth.this, "提交成功", Toast.LENGTH_SHORT).show();
		Intent i = new Intent(ApplyAuth.this, MyMainActivity.class);
		// CLEAR_TOP brings an existing MyMainActivity to the front and closes the activities above
		// it.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

	/**
	 * 提交验证
	 */
	protected boolean checkCommit() {
		// Applying to oneself is rejected only while online. The checks run in order and stop at
		// the first failure, showing one toast. Empty fields fail via equals(""), but names made
		// only of spaces pass, because only masterNum is trimmed.
		if (loginConfig.isOnline()
				&& loginConfig.getUsername().equals(masterNum)) {
			showToast("对不起，不能向自己申请授权");
			return false;
		} else if (roomid == null) {
			Toast.makeText(ApplyAuth.this, "请先选择小区", Toast.LENGTH_SHORT)
					.show();
			return false;
		} else if (masterName.equals("")) {
			Toast.makeText(ApplyAuth.this, "请输入户主名字", Toast.LENGTH_SHORT)
					.show();
			return false;
		} else if (masterNum.equals("")) {
			Toast.makeText(ApplyAuth.this, "请输入户主手机号", Toast.LENGTH_SHORT)
					.show();
			return false;
		} else if (applyName.equals("")) {
			Toast.makeText(ApplyAuth.this, "请输入申请人姓名", Toast.LENGTH_SHORT)
					.show();
			return false;
		} else if (applyNum.equals("")) {
			Toast.makeText(ApplyAuth.this, "请输入申请人手机号", Toast.LENGTH_SHORT)
					.show();
			return false;
		} else if (applyType.equals("")) {
			Toast.makeText(ApplyAuth.this, "请选择授权人类型", Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		return true;

	}

	/** 异步申请授权 */
	class ApplyRoomTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = CustomProgressDialog.createDialog(ApplyAuth.this);
			cpd.setMessage("提交中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Registration request: account data comes from the launch extras (username, password,
			// question, answer), form values fill the rest, and the householder's number is sent
			// as "phone".
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair pusername = new BasicNameValuePair("userName", b.getString("username"));
			NameValuePair pmastername = new BasicNameValuePair("masterName", masterName);
			NameValuePair proomid = new BasicNameValuePair("roomid", roomid);
			NameValuePair ptype = new BasicNameValuePair("type", applyType);
			NameValuePair pname = new BasicNameValuePair("name", applyName);
			NameValuePair ppwd = new BasicNameValuePair("pwd", b.getString("password"));

			NameValuePair pquestion = new BasicNameValuePair("question", b.getString("question"));
			NameValuePair panswer = new BasicNameValuePair("answer", b.getString("answer"));
			NameValuePair phone = new BasicNameValuePair("phone", masterNum);
			ps.add(pusername);
			ps.add(pmastername);
			ps.add(panswer);
			ps.add(pquestion);
			ps.add(ppwd);
			ps.add(pname);
			ps.add(ptype);
			ps.add(proomid);
			ps.add(phone);
			String url = "regControllerApp.do?applyAuthorizationUser";
			return MyHttpClient.executeRequest("https://server.example/" + url, ps);
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			// The request result is either one of the sentinel strings tested here, in this order,
			// or a JSON body parsed in the else branch.
			if ("error".equals(result)) {
				toastError();
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(R.string.socket_exception_error));
			} else if ("loginout".equals(result)) {
				kickUser();
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// "success" is read as a string and parsed; anything other than "true",
					// ignoring case, counts as failure, and the server's msg is shown.
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if (!isSuc) {
						String msg = jsonObj.getString("msg");
						showToast(msg);
						return;
					}
					// On success the new username is stored in the saved login config before the
					// app moves to Login.
					loginConfig.setUsername(b.getString("username"));
					dgjApplication.saveLoginConfig(loginConfig);
					showToast("注册成功，去登录吧");
					startActivity(new Intent(ApplyAuth.this, Login.class));
					finish();
					overridePendingTransition(R.anim.silde_up_in,
							R.anim.silde_up_out);
				} catch (JSONException ex) {
					showToast(getResources()
							.getString(R.string.xml_parser_failed));
					ex.printStackTrace();
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}
	
	
	/** 异步申请授权 */
	class ApplyRoom2Task extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = CustomProgressDialog.createDialog(ApplyAuth.this);
			cpd.setMessage("提交中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			// The logged-in path sends only the current username, householder name, room and
			// householder phone (as "tel"); the server's approval decides whether the chat message
			// is sent.
			NameValuePair pusername = new BasicNameValuePair("userName", loginConfig.getUsername());
			NameValuePair pmastername = new BasicNameValuePair("masterName", masterName);
			NameValuePair proomid = new BasicNameValuePair("roomid", roomid);
			NameValuePair phone = new BasicNameValuePair("tel", masterNum);
			ps.add(pusername);
			ps.add(pmastername);
			ps.add(proomid);
			ps.add(phone);
			String url = "regControllerApp.do?Validation";
			return MyHttpClient.executeRequest("https://server.example/" + url, ps);
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			if ("error".equals(result)) {
				toastError();
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(R.string.socket_exception_error));
			} else if ("loginout".equals(result)) {
				kickUser();
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if (!isSuc) {
						String msg = jsonObj.getString("msg");
						// A "timeout" msg starts GetSessionTask and shows no toast; this request
						// is not retried here.
						if ("timeout".equals(msg)) {
							GetSessionTask task = new GetSessionTask(
									ApplyAuth.this);
							task.execute();
							return;
						}
						showToast(msg);
						return;
					}else{
						// The XMPP message is sent only after the server approves; it runs on the
						// main thread, as onPostExecute does.
						applyMessage();
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}
}
