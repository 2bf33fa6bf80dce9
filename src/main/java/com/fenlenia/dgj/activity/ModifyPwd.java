/*
 * Lets a signed-in user change their password. init reads the stored username and password from
 * the application's LoginConfig, and a commit tap checks the three inputs locally before
 * UpdatePwdTask posts the username and new password. The commit handler copies the trimmed field
 * text into oldPwd, newPwd and conPwd, and the background task reads those fields. On a success
 * reply the stored login is cleared, the activities tracked by the application are closed, a
 * service is stopped and Login is opened. A reply whose msg is timeout starts GetSessionTask
 * instead.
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
import android.widget.Toast;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.task.GetSessionTask;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class ModifyPwd extends ActivitySupport {

	// 声明控件
	private EditText et_oldPwd, et_newPwd, et_conPwd;
	private Button btn_commit;
	private LinearLayout btn_back;
	private View view_clearold, view_clearnew, view_clearnew_;

	private boolean isDecode = false;

	/**
	 * phoneNum and pwd hold the stored login read once in init. oldPwd, newPwd and conPwd are
	 * snapshots taken on each commit tap, and they must be set before UpdatePwdTask runs because
	 * doInBackground reads newPwd.
	 */
	private String oldPwd, newPwd, conPwd, phoneNum, pwd;

	private CustomProgressDialog cpd;

	private DGJApplication dgjApplication;

	private LoginConfig loginConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		dgjApplication = getDGJApplication();
		// Registering here lets dgjApplication.exit() close this screen along with the others
		// after a successful change.
		dgjApplication.addActivity(this);
		loginConfig = dgjApplication.getLoginConfig();
		findView();
		// init reads loginConfig and the views, so both assignments and findView must come before
		// it.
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
		super.onResume();
	}

	protected void findView() {
		et_oldPwd = (EditText) findViewById(R.id.et_old_pwd);
		et_newPwd = (EditText) findViewById(R.id.et_newPwd);
		et_conPwd = (EditText) findViewById(R.id.et_new_conPwd);
		view_clearold = findViewById(R.id.search_clearold);
		view_clearnew = findViewById(R.id.search_clearnew);
		view_clearnew_ = findViewById(R.id.search_clearnew_);
		btn_back = (LinearLayout) findViewById(R.id.btn_newPwd_back);
		btn_commit = (Button) findViewById(R.id.btn_newPwd_commit);
	}

	protected void init() {

		// toString is called on the returned values, so a missing stored username or password
		// throws a NullPointerException during onCreate.
		phoneNum = loginConfig.getUsername().toString();
		pwd = loginConfig.getPassword().toString();

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The tap is ignored whenever AndroidTool.isFastDoubleClick reports true.
				if (!AndroidTool.isFastDoubleClick()) {
					finish();
					overridePendingTransition(
							R.anim.from_left_to_right_in,
							R.anim.from_left_to_right_out);
				}
			}
		});

		btn_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
					oldPwd = et_oldPwd.getText().toString().trim();
					newPwd = et_newPwd.getText().toString().trim();
					conPwd = et_conPwd.getText().toString().trim();
					
					// Checks run in a fixed order and stop at the first failure, each showing its
					// own toast: network, empty fields, old password against the stored one,
					// length and confirmation, then equality with the stored password. Example:
					// stored pwd abc123 with old, new and confirm all abc123 passes every check
					// but the last and is rejected as identical.
					if(validateInternet() && checkData()){
						if(!isPwdVal(pwd, oldPwd)){
							showToast("原始密码错误,请重新输入");
						}else{
							if(isPwdRight(newPwd, conPwd)){
								if(pwd.equals(newPwd)){
									showToast("新密码与原始密码相同");
								}else{
									UpdatePwdTask uTask = new UpdatePwdTask();
									// The execute arguments are not read; doInBackground sends the
									// phoneNum and newPwd fields.
									uTask.execute(oldPwd, newPwd, conPwd);
								}
							}
						}
					}
				}
			}
		});

		view_clearold.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				et_oldPwd.setText("");
				view_clearold.setVisibility(View.GONE);
			}
		});

		// Each of the three watchers shows its field's clear button while the field has text and
		// hides it when the field is empty.
		et_oldPwd.addTextChangedListener(new TextWatcher() {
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
				if (!et_oldPwd.getText().toString().equals("")
						&& et_oldPwd.getText().toString() != null) {
					view_clearold.setVisibility(View.VISIBLE);
				} else {
					view_clearold.setVisibility(View.GONE);
				}
			}

		});

		view_clearnew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				et_newPwd.setText("");
				view_clearnew.setVisibility(View.GONE);
			}
		});

		et_newPwd.addTextChangedListener(new TextWatcher() {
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
				if (!et_newPwd.getText().toString().equals("")
						&& et_newPwd.getText().toString() != null) {
					view_clearnew.setVisibility(View.VISIBLE);
				} else {
					view_clearnew.setVisibility(View.GONE);
				}
			}

		});

		view_clearnew_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				et_conPwd.setText("");
				view_clearnew_.setVisibility(View.GONE);
			}
		});

		et_conPwd.addTextChangedListener(new TextWatcher() {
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
				if (!et_conPwd.getText().toString().equals("")
						&& et_conPwd.getText().toString() != null) {
					view_clearnew_.setVisibility(View.VISIBLE);
				} else {
					view_clearnew_.setVisibility(View.GONE);
				}
			}

		});
	}

	/**
	 * 判断输入框是否为空
	 */
	private boolean checkData() {
		// Fields are tested in screen order and only the first empty one is reported through
		// showEmpty. The text is trimmed first, so input made only of spaces is tested as an empty
		// string.
		boolean ok = false;
		if (StringUtil.empty(et_oldPwd.getText().toString().trim())) {
			showEmpty("原始密码");
		} else if (StringUtil.empty(et_newPwd.getText().toString().trim())) {
			showEmpty("新密码");
		} else if (StringUtil.empty(et_conPwd.getText().toString().trim())) {
			showEmpty("确认密码");
		} else {
			ok = true;
		}
		return ok;
	}
	
	/**
	 * 判断输入的原始密码与保存的登录密码是否一致
	 */
	private boolean isPwdVal(String pwd, String enteredPwd) {
		boolean flag = false;
		
		// Both sides are trimmed, so leading or trailing spaces in either the stored password or
		// the entry do not affect the match.
		if (pwd.trim().equals(enteredPwd.trim())) {
			flag = true;
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * 判断密码格式及两次输入是否一致
	 */
	private boolean isPwdRight(String pwd, String conPwd) {
		boolean ok = false;
		// Length is counted after trimming, and both 6 and 16 are accepted. Example: abc12 has 5
		// characters and fails, while abc123 passes. Only the length is checked here, not which
		// characters are used.
		if (pwd.trim().length() > 16 || pwd.trim().length() < 6) {
			showToast("请设置6-16位字母数字组成的密码");
		} else {
			if (!pwd.trim().equals(conPwd.trim())) {
				showToast("两次输入密码不一致");
			} else {
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * 监听物理按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.from_left_to_right_in,
					R.anim.from_left_to_right_out);
			// super.onKeyDown is skipped for the back key, so the screen closes only through this
			// finish call with the left-to-right animation.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	class UpdatePwdTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 弹出提示信息
			cpd = CustomProgressDialog.createDialog(ModifyPwd.this);
			cpd.setMessage("修改中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair pusername = new BasicNameValuePair("username", phoneNum);
			NameValuePair ppwd = new BasicNameValuePair("pwd", newPwd);
			ps.add(pusername);
			ps.add(ppwd);
			String url = "regControllerApp.do?updatePwd";
			// The returned string is either one of the status words tested in onPostExecute or a
			// JSON body.
			String mStr = MyHttpClient.executeRequest("https://manage.example/" + url, ps);
			return mStr;
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			// The status words are tested before any JSON parsing, so none of them reaches the
			// parser. loginout hands control to kickUser.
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
					// success is read as text and parsed, so only true in any letter case counts
					// as success. A missing key throws JSONException and shows the parse-failure
					// toast.
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if(isSuc){
						showToast("密码修改成功，请重新登录", Toast.LENGTH_SHORT);
						// The steps run in this order: clear the stored login, close the
						// registered activities, stop the service, then open Login with the upward
						// slide animation.
						clearLoginConfig(loginConfig);
						dgjApplication.exit();
						stopService();
						Intent i =new Intent();
						i.setClass(context, Login.class);
						startActivity(i);
						overridePendingTransition(R.anim.from_down_in, R.anim.from_dowm_out);
					}else{
						String msg = jsonObj.getString("msg");
						// A msg of timeout starts GetSessionTask without resending the change. Any
						// other msg is shown to the user as a toast.
						if("timeout".equals(msg)){
							GetSessionTask gTask = new GetSessionTask(ModifyPwd.this);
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
