/*
 * Lets the user edit their nickname. The current value comes in through the "nickname" extra, and
 * a clear control is shown or hidden depending on whether the field is empty. The commit button
 * sends the new value, with the logged-in username, to the server in ModNickNameTask. On success
 * the application's stored nickname is updated and the activity finishes with result code 10 and
 * the new value in "newNickName". The back image and the hardware back key also finish, with the
 * same slide animation.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.task.GetSessionTask;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyNickname extends ActivitySupport{
	private LinearLayout im_back;
	private TextView tv_save;
	private EditText et_nickName;
	private View view_clear;
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;
	/**
	 * nickname is the value passed in and is used to detect changes; newNickName is set on the UI
	 * thread just before the task starts and is read by the task.
	 */
	private String nickname,newNickName;
	private Button btn_commit;	
	private CustomProgressDialog cpd;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nick_name);
		dgjApplication = getDGJApplication();
		dgjApplication.addActivity(this);
		loginConfig = dgjApplication.getLoginConfig();

		findView();
		init();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Re-reads the login config on each resume, and doInBackground takes the username from it.
		loginConfig = dgjApplication.getLoginConfig();
		super.onResume();
	}

	protected void findView() {
		et_nickName = (EditText) findViewById(R.id.et_nickname);
		view_clear = findViewById(R.id.search_clear);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		im_back=(LinearLayout) findViewById(R.id.btn_back);
	}

	protected void init() {
		nickname = getIntent().getStringExtra("nickname");
		et_nickName.setText(nickname);
		// When the field is prefilled, the clear control is shown and the cursor moves to the end
		// of the text.
		if (et_nickName.getText().toString().length() > 0) {
			view_clear.setVisibility(View.VISIBLE);
			et_nickName.setSelection(et_nickName.getText().toString()
					.length());
		} else {
			view_clear.setVisibility(View.GONE);
		}
		im_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ModifyNickname.this.finish();
				overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
			}

		});

		view_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//防止重复点击
				if(!AndroidTool.isFastDoubleClick()){
				// Clearing the text also triggers afterTextChanged, which hides the control as
				// well.
				et_nickName.setText("");
				view_clear.setVisibility(View.GONE);
				}
			}
		});
		
		btn_commit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Goes on only when the tap is not a fast double click and validateInternet()
				// returns true.
				if (!AndroidTool.isFastDoubleClick()) {
					if (validateInternet()) {
						if(et_nickName != null){
							newNickName = et_nickName.getText().toString();
							// An unchanged value only shows a toast. If no "nickname" extra was
							// passed, the field starts as "", and "".equals(null) is false, so the
							// task runs even though nothing was typed.
							if (newNickName.equals(nickname)) {
								showToast("您没有做任何更改");
							} else {
								ModNickNameTask mTask = new ModNickNameTask();
								mTask.execute();
							}
						}
					}
				}	
			}
		});
		
		//设置文本监听
		et_nickName.addTextChangedListener(new TextWatcher() {
			//在文本改变时
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			//在文本改变之前
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			//在文本改变后面显示图片X
			@Override
			public void afterTextChanged(Editable s) {
				// Shows the clear control whenever the field holds text and hides it when the
				// field is empty.
				if(!et_nickName.getText().toString().equals("")&&et_nickName.getText().toString() !=null){
					view_clear.setVisibility(View.VISIBLE);
				}else{
					view_clear.setVisibility(View.GONE);
				}
			}
		});
		
	}

	/**
	 * 修改用户的昵称
	 */
	class ModNickNameTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//加载等待对话框
			cpd = CustomProgressDialog.createDialog(ModifyNickname.this);
			cpd.setMessage("修改中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {
		
			// Sends username and nickname as form pairs to the updateUserMsg endpoint; the task's
			// params are not used.
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair pusername = new BasicNameValuePair("username", loginConfig.getUsername());
			NameValuePair pnickname = new BasicNameValuePair("nickname", newNickName);

			ps.add(pusername);
			ps.add(pnickname);
			
			String url = "regControllerApp.do?updateUserMsg";
			return MyHttpClient.executeRequest("https://manage.server.example/" + url, ps);
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed first, so every branch below leaves the screen unblocked.
			// MyHttpClient reports failures as the strings checked here, and each one is handled
			// and returns before any JSON parsing.
			cpd.dismiss();
			if ("error".equals(result)) {
				toastError();
				return;
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(R.string.request_outtime));
				return;
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(R.string.socket_exception_error));
				return;
			} else if("loginout".equals(result)){
				kickUser();
				return;
			}

			try {
				JSONObject jsonObj = new JSONObject(result);
				// success is read as text and counts as true only for "true", in any letter case.
				// On false, a "timeout" msg starts GetSessionTask, but the update is not retried
				// and nothing else is shown.
				boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
				if (!isSuc) {
					String msg = jsonObj.getString("msg");
					if ("timeout".equals(msg)) {
						GetSessionTask gTask = new GetSessionTask(ModifyNickname.this);
						gTask.execute();
					}
					return;
				}
				
				// The new value is stored in the application before result code 10 and the
				// "newNickName" extra are handed back to the caller.
				dgjApplication.setUsernick(newNickName);
				Intent intent = new Intent();
				intent.putExtra("newNickName", newNickName);
				ModifyNickname.this.setResult(10, intent);
				ModifyNickname.this.finish();
				overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);

			} catch (JSONException e) {
				showToast(getResources().getString(R.string.xml_parser_failed));
				e.printStackTrace();
				return;
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 点击返回键关闭当前页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back finishes with the same slide animation as the back image and returns false; other
		// keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			ModifyNickname.this.finish();
			overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	
	}


}
