/*
 * Edits the user's real name. The current value arrives as the realname intent extra and is shown
 * in the field with the cursor at its end. A commit tap sends the stored username and the
 * untrimmed new text through ModRealNameTask. On success the screen returns result code 1 with the
 * new value in the newname extra and closes. A reply whose msg is timeout shows a reconnect toast
 * and starts GetSessionTask.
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

/**
 * 修改真实姓名
 */
public class ModifyRealName extends ActivitySupport {

	private EditText et_realName;
	private Button btn_commit;
	private LinearLayout im_back;
	private View view_clear;
	
	/**
	 * realName is the value received when the screen opens. newName is captured on each commit,
	 * and the background task reads it.
	 */
	private String realName,newName;
	
	private DGJApplication dgjApplication;
	
	private CustomProgressDialog cpd;
	
	private LoginConfig loginConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_real_name);
		dgjApplication = getDGJApplication();
		dgjApplication.addActivity(this);
		// loginConfig supplies the username sent in the background request, so it must be set
		// before any commit tap.
		loginConfig = dgjApplication.getLoginConfig();
		findView();
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	protected void findView() {
		et_realName = (EditText) findViewById(R.id.et_realname);
		view_clear = findViewById(R.id.search_clear);
		im_back = (LinearLayout) findViewById(R.id.btn_realname_back);
		btn_commit = (Button) findViewById(R.id.btn_commit);
	}

	protected void init() {
		// When the extra is absent, setText receives null and the field shows empty, so the clear
		// button is hidden by the else branch.
		realName = getIntent().getStringExtra("realname");
		et_realName.setText(realName);
		if (et_realName.getText().toString().length() > 0) {
			view_clear.setVisibility(View.VISIBLE);
			// Placing the selection at the text length puts the cursor after the last character.
			et_realName.setSelection(et_realName.getText().toString().length());
		} else {
			view_clear.setVisibility(View.GONE);
		}

		im_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.from_left_to_right_in,
						R.anim.from_left_to_right_out);
			}
		});
		
		btn_commit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!AndroidTool.isFastDoubleClick()){
					if(validateInternet()){
						if(et_realName != null){
							newName = et_realName.getText().toString();
							// The comparison is exact and untrimmed. Example: Li changed to Li
							// with a trailing space counts as a change and is sent. Clearing the
							// field counts as a change too and submits an empty name.
							if(newName.equals(realName)){
								showToast("您没有做任何更改");
							}else{
								ModRealNameTask mTask = new ModRealNameTask();
								// No arguments are passed; doInBackground reads newName and the
								// username from loginConfig.
								mTask.execute();
							}
						}
					}
				}
			}
		});

		view_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_realName.setText("");
				view_clear.setVisibility(View.GONE);
			}
		});

		et_realName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is visible while the field has text and hidden when the field
				// is empty.
				if (!et_realName.getText().toString().equals("")
						&& et_realName.getText().toString() != null) {
					view_clear.setVisibility(View.VISIBLE);
				} else {
					view_clear.setVisibility(View.GONE);
				}
			}
		});

	}
	
	/**
	 * 监听物理按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the left-to-right animation and skips super.onKeyDown,
		// matching the back button above.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.from_left_to_right_in,
					R.anim.from_left_to_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 修改用户的真实姓名
	 */
	class ModRealNameTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is stored in the activity field so onPostExecute can dismiss it. It stays
			// open when the user touches outside it.
			cpd = CustomProgressDialog.createDialog(ModifyRealName.this);
			cpd.setMessage("修改中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair pusername = new BasicNameValuePair("username", loginConfig.getUsername());
			NameValuePair prealname = new BasicNameValuePair("realname", newName);
			ps.add(pusername);
			ps.add(prealname);			
			String mothed = "regControllerApp.do?updateUserMsg";
			String mStr = MyHttpClient.executeRequest("https://manage.example/" + mothed, ps);
			return mStr;
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			// Status words from MyHttpClient are handled before JSON parsing. loginout goes to
			// kickUser.
			if ("error".equals(result)) {
				toastError();
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(R.string.socket_exception_error));
			} else if("loginout".equals(result)){
				kickUser();
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// Only a success value whose text is true in any letter case counts as
					// success. A missing key or a body that is not JSON falls through to the
					// parse-failure toast.
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if(isSuc){
						Intent intent = new Intent();
						intent.putExtra("newname", newName);
						// The caller receives result code 1 with the newname extra in
						// onActivityResult after this screen finishes.
						setResult(1,intent);
						finish();
						overridePendingTransition(R.anim.from_left_to_right_in,
								R.anim.from_left_to_right_out);
					}else{
						String msg = jsonObj.getString("msg");
						if("timeout".equals(msg)){
							// The timeout path only refreshes the session; the name is not resent.
							showToast("连接超时，正在尝试重连...");
							GetSessionTask gTask = new GetSessionTask(ModifyRealName.this);
							gTask.execute();
						}else{
							showToast(msg);
							return;
						}
					}
				} catch (JSONException e) {
					showToast(getResources().getString(R.string.xml_parser_failed));
					e.printStackTrace();
					return;
				}
				super.onPostExecute(result);
			}	
		}
	}
}
