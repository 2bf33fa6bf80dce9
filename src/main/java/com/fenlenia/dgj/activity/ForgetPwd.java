/*
 * Drives a two-step password reset for a phone number. In step one the user requests a code with
 * CheckCode, which starts the TimeCount countdown on success, and then submits phone and code
 * through CheckUserName. When that check succeeds, the phone and code rows are hidden and the two
 * password rows are shown. The visibility of ReLayout_password is the only state telling the
 * shared next-step button which step is active. In step two ForQuestionTask posts the new password
 * and, on success, clears the stored password, disconnects XMPP and returns to Login.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlenia.dgj.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.manager.XmppConnectionManager;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.HttpUrlTool;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.RegexUtil;
import com.fenlenia.dgj.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码
 * 
 */
public class ForgetPwd extends ActivitySupport {
	private LinearLayout btn_back;
	private Button btn_nStep;
	private Button btn_yzm;
	/**
	 * et_pwd_ holds the second entry of the new password, which must match et_pwd after trimming.
	 */
	private EditText et_phoneNum, et_YZM, et_pwd, et_pwd_;
	private View view_clear, view_clearpwd, view_clearpwd_;
	private RelativeLayout ReLayout_phoneNum, ReLayout_code, ReLayout_password,
			ReLayout_password_;
	private TextView tv_title;
	/**
	 * A 60-second countdown that keeps the code button disabled between requests.
	 */
	private TimeCount time;
	/**
	 * The click handlers copy these from the inputs right before starting a task. The background
	 * tasks read the fields rather than parameters, so each task sends the values as of the last
	 * click.
	 */
	private String phoneNum = "", inputcode = "", password = "",
			password_ = "";
	/**
	 * Shared by CheckCode and CheckUserName: each onPreExecute creates a new dialog here and the
	 * matching onPostExecute dismisses it. ForQuestionTask shows no dialog.
	 */
	private CustomProgressDialog cpd;
	private LoginConfig loginConfig;
	private DGJApplication dgjApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		dgjApplication=getDGJApplication();
		dgjApplication.addActivity(this);
		// Supplies the app token sent with every request, and has its password cleared after a
		// successful reset.
		loginConfig=dgjApplication.getLoginConfig();
		findView();
		init();
	}

	protected void findView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		view_clear = findViewById(R.id.search_clear);
		view_clearpwd = findViewById(R.id.search_clearpwd);
		view_clearpwd_ = findViewById(R.id.search_clearpwd_);
		et_phoneNum = (EditText) findViewById(R.id.et_forPwd_phoneNum);
		et_YZM = (EditText) findViewById(R.id.forPwd_et_verif);
		et_pwd = (EditText) findViewById(R.id.et_forPwd_pwd);
		et_pwd_ = (EditText) findViewById(R.id.et_forPwd_pwd_);
		btn_nStep = (Button) findViewById(R.id.btn_forPwd_nextStep);
		btn_back = (LinearLayout) findViewById(R.id.btn_forPwd_back);
		btn_yzm = (Button) findViewById(R.id.yanzhengma_pwd_img);
		ReLayout_phoneNum = (RelativeLayout) findViewById(R.id.forPwd_div_account);
		ReLayout_code = (RelativeLayout) findViewById(R.id.forPwd_div_verif);
		ReLayout_password = (RelativeLayout) findViewById(R.id.forPwd_div_pwd);
		ReLayout_password_ = (RelativeLayout) findViewById(R.id.forPwd_div_pwd_);
		// 60000 ms in total with 1000 ms ticks. onTick uses integer division, so 59999 ms left
		// shows as 59.
		time = new TimeCount(60000, 1000);

	}

	protected void init() {
		// Sets the clear icon to match any text already in the phone field and moves the cursor to
		// its end.
		if (et_phoneNum.getText().toString().length() > 0) {
			view_clear.setVisibility(View.VISIBLE);
			et_phoneNum.setSelection(et_phoneNum.getText().toString().length());
		} else {
			view_clear.setVisibility(View.GONE);
		}
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				ForgetPwd.this.overridePendingTransition(R.anim.from_left_to_right_in,	R.anim.from_left_to_right_out);
			}
		});
		btn_nStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!AndroidTool.isFastDoubleClick()) {
					// ReLayout_password stays GONE until CheckUserName succeeds. GONE therefore
					// means step one (verify phone and code); anything else means step two (submit
					// the new password).
					if (ReLayout_password.getVisibility() == View.GONE) {
						inputcode = et_YZM.getText().toString();
						phoneNum = et_phoneNum.getText().toString();
						// Each validator shows its own toast. The && short-circuits, so when both
						// inputs are bad only the phone message appears.
						if (isMobileNumber(phoneNum) && isYanzhengma(inputcode)) {
							if (validateInternet()) {
								CheckUserName cUserName = new CheckUserName();
								cUserName.execute();
							}
						}
					} else {
						password = et_pwd.getText().toString();
						password_ = et_pwd_.getText().toString();
						// Checks run in order: empty, then mismatch, then length. The comparison
						// uses trimmed text, so "abc123 " matches "abc123", while password itself
						// is sent as typed.
						if (StringUtil.empty(et_pwd.getText().toString().trim())) {
							showEmpty("新密码");
						} else if (!password.trim().equals(password_.trim())) {
							showToast("两次输入密码不一致");
						} else {
							if (isPwdVal(password)) {
								if (validateInternet()) {
									ForQuestionTask fTask = new ForQuestionTask();
									fTask.execute();
								}
							}
						}
					}
				}
			}
		});
		btn_yzm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!AndroidTool.isFastDoubleClick()) {
					phoneNum = et_phoneNum.getText().toString();
					// Requesting a code validates only the phone number; the code field is not
					// read here.
					if (isMobileNumber(phoneNum)) {
						if (validateInternet()) {
							CheckCode cCode = new CheckCode();
							cCode.execute();
						}
					}

				}
			}
		});
		view_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				et_phoneNum.setText("");
				view_clear.setVisibility(View.GONE);
			}
		});

		view_clearpwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				et_pwd.setText("");
				view_clearpwd.setVisibility(View.GONE);
			}
		});
		view_clearpwd_.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				et_pwd_.setText("");
				view_clearpwd_.setVisibility(View.GONE);
			}
		});

		et_phoneNum.addTextChangedListener(new TextWatcher() {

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
				// Shows the clear icon whenever the field is non-empty and hides it otherwise. The
				// two password watchers below do the same for their own icons.
				if (!et_phoneNum.getText().toString().equals("")
						&& et_phoneNum.getText().toString() != null) {
					view_clear.setVisibility(View.VISIBLE);
				} else {
					view_clear.setVisibility(View.GONE);
				}
			}
		});

		et_pwd.addTextChangedListener(new TextWatcher() {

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
				if (!et_pwd.getText().toString().equals("")
						&& et_pwd.getText().toString() != null) {
					view_clearpwd.setVisibility(View.VISIBLE);
				} else {
					view_clearpwd.setVisibility(View.GONE);
				}

			}
		});

		et_pwd_.addTextChangedListener(new TextWatcher() {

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
				if (!et_pwd_.getText().toString().equals("")
						&& et_pwd_.getText().toString() != null) {
					view_clearpwd_.setVisibility(View.VISIBLE);
				} else {
					view_clearpwd_.setVisibility(View.GONE);
				}

			}
		});

	}

	/**
	 * Returns true only when the number is non-empty and RegexUtil accepts it. Otherwise it toasts
	 * the first failing check and returns false.
	 */
	private boolean isMobileNumber(String phone) {
		boolean isOk = false;
		if (StringUtil.empty(phone)) {
			showEmpty("手机号码");
		} else if (!RegexUtil.isMobileNumber(phone)) {
			showToast("手机号码格式不正确！");
		} else {
			isOk = true;
		}
		return isOk;
	}

	private boolean isYanzhengma(String yzm) {
		boolean isOk = false;
		if (StringUtil.empty(yzm)) {
			showEmpty("验证码");
		} else {
			isOk = true;
		}
		return isOk;
	}

	/**
	 * Length is counted after trimming, and 6 to 16 is inclusive. For example, " abcde " trims to
	 * 5 characters and is rejected, while "abcdef" is accepted.
	 */
	private boolean isPwdVal(String pwd) {
		boolean isOk = false;
		if (pwd.trim().length() <= 16 && pwd.trim().length() >= 6) {
			isOk = true;
		} else {
			showToast("为了您的账号安全，请设置6-16位长度的密码");
		}
		return isOk;
	}

	/**
	 * Same length rule as isPwdVal, followed by a trimmed equality check against conPwd. Each
	 * failure has its own message.
	 */
	private boolean isPwdRight(String pwd, String conPwd) {
		boolean isOk = false;
		if (pwd.trim().length() <= 16 && pwd.trim().length() >= 6) {
			if (!pwd.trim().equals(conPwd.trim())) {
				showToast("两次输入密码不一致");
			} else {
				isOk = true;
			}
		} else {
			showToast("请设置6-16位字母数字组成的密码");
		}

		return isOk;
	}

	/**
	 * Counts down on the main thread and drives the label and clickability of btn_yzm.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			btn_yzm.setText("重新验证");
			btn_yzm.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Disables the button on every tick, so it stays locked for the whole countdown.
			// onFinish re-enables it with a retry label.
			btn_yzm.setClickable(false);
			btn_yzm.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	/**
	 * Asks the server to send a verification code to phoneNum. Only a success reply starts the
	 * countdown, so a failed request leaves the button usable.
	 */
	class CheckCode extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = CustomProgressDialog.createDialog(ForgetPwd.this);
			cpd.setMessage("获取验证码...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair token = new BasicNameValuePair("token",loginConfig.getApp_token());
			NameValuePair mobile = new BasicNameValuePair("mobile", phoneNum);
			NameValuePair type = new BasicNameValuePair("type", "2");
			ps.add(token);
			ps.add(mobile);
			ps.add(type);
			String url = "/index.php/widgets/send/verify";
			String result = MyHttpClient.executeRequest("https://api.example" + url, ps);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			// MyHttpClient may return the literal "error" or the connection-timeout string
			// resource instead of JSON. Both are handled before any parsing is attempted.
			if ("error".equals(result)) {
				toastError();
			}else if (getResources().getString(R.string.conn_outtime_error).equals(result)){
				showToast(getResources().getString(R.string.socket_exception_error));
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// Success requires both status 0 and msg "success". Any other reply shows the
					// server's msg text.
					if (jsonObj.getInt("status")==0&&jsonObj.getString("msg").equals("success")) {
						time.start();
					} else {
						String msg = jsonObj.getString("msg");
						ForgetPwd.this.showToast(msg);
					}
				} catch (JSONException e) {
					showToast(getResources().getString(R.string.xml_parser_failed));
					e.printStackTrace();
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}

	}

	/**
	 * Submits phoneNum and inputcode for checking; a success reply moves the screen to step two.
	 */
	class CheckUserName extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = CustomProgressDialog.createDialog(ForgetPwd.this);
			cpd.setMessage("验证中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair token = new BasicNameValuePair("token",loginConfig.getApp_token());
			NameValuePair mobile = new BasicNameValuePair("mobile", phoneNum);
			NameValuePair code = new BasicNameValuePair("code", inputcode);
			NameValuePair minutes = new BasicNameValuePair("minutes", "5");
			ps.add(token);
			ps.add(mobile);
			ps.add(code);
			ps.add(minutes);
			String url = "/index.php/user/user/check_code";
			String result = MyHttpClient.executeRequest("https://api.example" + url, ps);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			try {
				JSONObject jsonObj = new JSONObject(result);
				// Swapping which rows are visible is what switches the next-step button to its
				// submit branch. The button text and title change to match.
				if (jsonObj.getInt("status")==0&&jsonObj.getString("msg").equals("success")) {
					ReLayout_phoneNum.setVisibility(View.GONE);
					ReLayout_code.setVisibility(View.GONE);
					ReLayout_password.setVisibility(View.VISIBLE);
					ReLayout_password_.setVisibility(View.VISIBLE);
					btn_nStep.setText("提 交");
					tv_title.setText("设置新密码");
				}else {
					showErrorToast(jsonObj);
				}
			} catch (JSONException e) {
				showToast(getResources().getString(R.string.xml_parser_failed));
				e.printStackTrace();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Posts the new password with phoneNum as the username, using HttpUrlTool.requestPost rather
	 * than MyHttpClient.
	 */
	class ForQuestionTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair token = new BasicNameValuePair("token",loginConfig.getApp_token());
			NameValuePair mobile = new BasicNameValuePair("username", phoneNum);
			NameValuePair new_pass = new BasicNameValuePair("new_pass", password);
			ps.add(token);
			ps.add(mobile);
			ps.add(new_pass);
			String url = "/index.php/user/user/new_pass";
			String result = HttpUrlTool.requestPost(ps, "https://api.example" + url);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				if (jsonObj.getInt("status")==0&&jsonObj.getString("msg").equals("success")) {
					showToast("亲，密码修改成功，去登录吧！");
					// Clears the saved password and drops the XMPP connection, so the user must
					// log in again with the new password.
					loginConfig.setPassword("");
					XmppConnectionManager.getInstance().disconnect();
					Intent intent = new Intent(ForgetPwd.this,Login.class);
					// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing Login in
					// the task, so back does not return into the reset flow.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.from_down_in,R.anim.from_dowm_out);
				}else {
					showErrorToast(jsonObj);
				}
			} catch (JSONException e) {
				showToast(getResources().getString(R.string.xml_parser_failed));
				e.printStackTrace();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with its own transition and returns false. All other keys are
		// passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

}
