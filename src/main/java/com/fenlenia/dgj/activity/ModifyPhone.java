/*
 * Runs a two-step phone-number change. The user first confirms the current number with an SMS
 * code, then enters a new number and confirms it with a second code; the server then updates the
 * account and the user is sent back to log in. The button listeners set the shared isNext flag and
 * the inputcode and newPhone fields, then start CheckCode to send a code or CheckUserName to
 * verify one. Those tasks read the same fields on their background thread, so isNext decides which
 * number each request uses and which button the shared TimeCount updates. Verifying the new number
 * chains into ModifyPhoneTask, which on success updates the database and calls reLogin.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlenia.dgj.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.db.DBAdapter;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.task.GetSessionTask;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.RegexUtil;
import com.fenlenia.dgj.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPhone extends ActivitySupport {

	private RelativeLayout reLayout_oldNum;
	private RelativeLayout reLayout_newNum;
	private TextView tv_texNum;
	private TextView tv_verif;
	private EditText et_phone;
	private EditText et_YZM;
	/**
	 * Fields ending in an underscore belong to the new-number panel, and their plain-named twins
	 * belong to the old-number panel.
	 */
	private EditText et_YZM_;
	private Button btn_commit;
	private Button btn_commit_;
	private TextView tv_oldPhone;
	private String oldPhone;
	private Button btn_yzm;
	private Button btn_yzm_;
	/**
	 * Holds the code that CheckUserName sends. It reads this field rather than its params, so the
	 * click handlers must fill it before calling execute.
	 */
	private String inputcode = "";
	private String newPhone ;
	private LoginConfig loginConfig;
	private LinearLayout back;
	private CustomProgressDialog cpd;
	private DGJApplication dgjApplication;
	private boolean isNext = true;	//true表示验证原手机
									//false表示验证新手机
	private TimeCount time;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_phone);
		dgjApplication = this.getDGJApplication();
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
	
	protected void findView(){
		reLayout_oldNum = (RelativeLayout) findViewById(R.id.relativeLayout2);
		reLayout_newNum = (RelativeLayout) findViewById(R.id.relativeLayout3);
		
		tv_texNum = (TextView) findViewById(R.id.tv_old_phone);
		tv_verif = (TextView) findViewById(R.id.tv_verif_tip);
		
		et_phone = (EditText) findViewById(R.id.et_authNum);
		et_YZM = (EditText) findViewById(R.id.forPwd_et_verif);
		et_YZM_ = (EditText) findViewById(R.id.forPwd_et_verif_);
		btn_commit = (Button) findViewById(R.id.btn_modiphone);
		btn_commit_ = (Button) findViewById(R.id.btn_modiphone_);
		tv_oldPhone = (TextView) findViewById(R.id.tv_oldNum);
		btn_yzm = (Button) findViewById(R.id.yanzhengma_pwd_img);
		btn_yzm_ = (Button) findViewById(R.id.yanzhengma_pwd_img_);
		back = (LinearLayout) findViewById(R.id.btn_modiphone_back);
		
		// A single 60-second countdown ticking once a second serves both panels. Each callback
		// checks isNext when it fires to decide which send button it updates.
		time = new TimeCount(60000, 1000);
	}
	
	
	protected void init(){
		reLayout_oldNum.setVisibility(View.VISIBLE);
		reLayout_newNum.setVisibility(View.GONE);
		
		oldPhone = loginConfig.getUsername();
		// Keeps the first three and the last characters from index 7, so "12345678901" becomes
		// "123****8901". The username must have at least 7 characters, or substring throws.
		String maskedPhone = oldPhone.substring(0, 3) + "****"+ oldPhone.substring(7, oldPhone.length());
		tv_oldPhone.setText(maskedPhone);
		tv_oldPhone.setVisibility(View.GONE);
		tv_texNum.setVisibility(View.GONE);
		tv_verif.setText("验证码将发送到"+maskedPhone+",请注意查收！");
		
		//返回方法
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clicks that AndroidTool.isFastDoubleClick reports are ignored, and the same
				// check guards every button below.
				if (!AndroidTool.isFastDoubleClick()) {
					finish();
					overridePendingTransition(R.anim.from_left_to_right_in,
							R.anim.from_left_to_right_out);
				}
			}
		});
		
		
		//验证码点击方法
		btn_yzm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!AndroidTool.isFastDoubleClick()) {
					if (validateInternet()) {
						// Set before the task starts because CheckCode.doInBackground reads isNext
						// to pick the old number and type "2".
						isNext = true;
						CheckCode cCode = new CheckCode();
						cCode.execute();
					}
				}
			}
		});
		
		
		btn_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!AndroidTool.isFastDoubleClick()) {
					isNext = true;
					// The code is captured on the UI thread, so the background task sees what was
					// typed at click time.
					inputcode = et_YZM.getText().toString();// 输入的验证码
					if (validateInternet()) {
						if (StringUtil.empty(inputcode)) {
							showEmpty("验证码");
							return;
						}
						CheckUserName cUserName = new CheckUserName();
						cUserName.execute();
					}
				} 
				
			}
		});
		
		btn_yzm_.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (!AndroidTool.isFastDoubleClick()) {
					// The new number is only checked for emptiness here. Its format is checked
					// later by checkData when the second commit button is pressed.
					isNext = false;
					newPhone = et_phone.getText().toString();
					if (StringUtil.empty(newPhone)) {
						showEmpty("新手机号码");
						return;
					}
					if (validateInternet()) {
						CheckCode cCode = new CheckCode();
						cCode.execute();
					}
				}
			}
		});
		
		btn_commit_.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!AndroidTool.isFastDoubleClick()) {
					isNext = false;
					inputcode = et_YZM_.getText().toString();
					newPhone = et_phone.getText().toString();
					if (validateInternet()) {
						// Only a non-empty, well-formed number with a non-empty code reaches the
						// server.
						if (checkData(newPhone, inputcode)) {
							CheckUserName cUserName = new CheckUserName();
							cUserName.execute();
						}
					}
				}
			}

		});
	}
	
	/**
	 * Checks run in order: empty number, then format, then empty code. Only the first failure is
	 * reported, and true means every check passed.
	 */
	private boolean checkData(String newPhone,String yzm) {
		boolean _return = false;
		if (StringUtil.empty(newPhone)) {
			showEmpty("手机号码");
		} else if (!RegexUtil.isMobileNumber(newPhone)) {
			showToast("手机号码格式不正确！");
		} else if (StringUtil.empty(yzm)) {
			showEmpty("验证码");
		} else {
			_return = true;
		}
		return _return;
	}
	
	
	/**
	 * 跳转登录页面
	 */
	protected void reLogin(){
		// The config gets the new number before it is passed to clearLoginConfig. The
		// application's activities are then exited, the service is stopped, and Login is started.
		showToast("更换手机成功，请重新登录");
		loginConfig.setUsername(newPhone);
		clearLoginConfig(loginConfig);
		dgjApplication.exit();
		stopService();
		Intent i = new Intent();
		i.setClass(context, Login.class);
		startActivity(i);
		overridePendingTransition(R.anim.from_down_in, R.anim.from_dowm_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity with the same slide animation as the on-screen back button.
		// All other keys go to the superclass.
		boolean _return = false;
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.from_left_to_right_in,
					R.anim.from_left_to_right_out);
		}else {
			_return = super.onKeyDown(keyCode, event);
		}
		return _return;
	}
	
	/**
	 * Asks the server to confirm inputcode for the old number when isNext is true, otherwise for
	 * newPhone. Success either swaps the panels or starts the number update.
	 */
	class CheckUserName extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = null;
			cpd = CustomProgressDialog.createDialog(ModifyPhone.this);
			cpd.setMessage("验证中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
		}
		
		@Override
		protected String doInBackground(String... params) {
			String _return = "";
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair token = new BasicNameValuePair("token", loginConfig.getApp_token());
			NameValuePair mobile = null;
			if (isNext) {
				mobile = new BasicNameValuePair("mobile", oldPhone);
			}else{
				mobile = new BasicNameValuePair("mobile", newPhone);
			}
			NameValuePair code = new BasicNameValuePair("code", inputcode);
			NameValuePair minutes = new BasicNameValuePair("minutes", "5");
			ps.add(token);
			ps.add(mobile);
			ps.add(code);
			ps.add(minutes);
			String url =  "https://sms-api.example" + "/index.php/user/user/check_code";
			_return = MyHttpClient.executeRequest(url, ps);
			return _return;
		}
		
		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			try {
				JSONObject jsonObj = new JSONObject(result);
				// Success requires both status 0 and msg "success". Any other reply is passed to
				// showErrorToast.
				if (jsonObj.getInt("status")==0 && jsonObj.getString("msg").equals("success")) {
					if (isNext) {
						// Calling onFinish directly resets btn_yzm's text and makes it clickable
						// while isNext is still true. cancel then stops further ticks, which frees
						// the shared timer for the new number's countdown.
						time.onFinish();
						time.cancel();
						// Cleared so the old number's code is not carried into the new-number
						// step.
						inputcode = "";
						
						Animation mAnimation = AnimationUtils.loadAnimation(ModifyPhone.this, R.anim.from_right_to_left_out);
						reLayout_oldNum.startAnimation(mAnimation);
						mAnimation.setAnimationListener(new Animation.AnimationListener() { 
							@Override
							public void onAnimationStart(Animation animation) { 
							} 
							@Override
							public void onAnimationRepeat(Animation animation) { 
							} 
							@Override
							public void onAnimationEnd(Animation animation) {
								reLayout_oldNum.setVisibility(View.GONE);
							}
						});
						// The new panel is shown as soon as its slide-in starts. The old panel is
						// hidden only when its animation ends, so both are on screen during the
						// transition.
						reLayout_newNum.setVisibility(View.VISIBLE);
						Animation mAnimation2 = AnimationUtils.loadAnimation(ModifyPhone.this, R.anim.from_right_to_left_in);
						reLayout_newNum.startAnimation(mAnimation2);
						mAnimation2.setAnimationListener(new Animation.AnimationListener() { 
							@Override
							public void onAnimationStart(Animation animation) {
							} 
							@Override
							public void onAnimationRepeat(Animation animation) { 
							} 
							@Override
							public void onAnimationEnd(Animation animation) {
								reLayout_oldNum.setVisibility(View.GONE);
							}
						});
					} else{
						// The new number's code is confirmed, so the account change can go ahead.
						ModifyPhoneTask mTask = new ModifyPhoneTask();
						mTask.execute();
					}
				}else{
					showErrorToast(jsonObj);
				}
			} catch (JSONException e) {
				showToast(getResources().getString(R.string.xml_parser_failed));
				e.printStackTrace();
				return;
			}catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Shows the remaining seconds on the active send button and keeps it unclickable until the
	 * countdown ends.
	 */
	class TimeCount extends CountDownTimer {

		/**
		 * 
		 * @param millisInFuture
		 *            The number of millis in the future from the call to
		 *            {@link #start()} until the countdown is done and
		 *            {@link #onFinish()} is called.
		 * @param countDownInterval
		 *            The interval along the way to receive
		 *            {@link #onTick(long)} callbacks.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			if(isNext){
			    btn_yzm.setText("重新验证");
				btn_yzm.setClickable(true);
			}else{
				btn_yzm_.setText("重新验证");
				btn_yzm_.setClickable(true);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			if(isNext){
			    btn_yzm.setClickable(false);
				// Integer division truncates, so 59400 ms left shows as "59秒".
				btn_yzm.setText(millisUntilFinished / 1000 + "秒");
			}else{
				btn_yzm_.setClickable(false);
				btn_yzm_.setText(millisUntilFinished / 1000 + "秒");
			}
		}
	}
	
	/**
	 * Sends the current username and the new number to the account service. On success it updates
	 * the local database and logs the user out.
	 */
	class ModifyPhoneTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			cpd = null;
			cpd = CustomProgressDialog.createDialog(ModifyPhone.this);
			cpd.setMessage("更改中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String _return = "";
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			// This is still the old number. The config is switched to newPhone only inside
			// reLogin.
			NameValuePair pusername = new BasicNameValuePair("username", loginConfig.getUsername());
			NameValuePair pnewphone = new BasicNameValuePair("username1", newPhone);
			ps.add(pusername);
			ps.add(pnewphone);
			String url =  "https://portal.example/" + "regControllerApp.do?updateUsername";
			_return = MyHttpClient.executeRequest(url, ps);
			return _return;
		}
		
		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			// MyHttpClient returns these sentinel strings instead of a body on failure. Each one
			// gets its own message, and "loginout" calls kickUser. Anything else is parsed as
			// JSON.
			if("error".equals(result)){
				toastError();
			}
			else if("requestouttime".equals(result)){
				showToast(getResources().getString(R.string.request_outtime));
			}
			else if("outtime".equals(result)){
				showToast(getResources().getString(R.string.socket_exception_error));
			}
			else if("loginout".equals(result)){
				kickUser();
				return;
			}else{
				try {
					JSONObject jsonObj = new JSONObject(result);
					// success is read as a string, so only "true", ignoring case, counts as
					// success.
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success")); 
					if (isSuc) {
						// Runs before reLogin so the database row is found by the old username.
						DBAdapter.updateUsername(loginConfig.getUsername(), newPhone);
						reLogin();
					}else{
						String msg = jsonObj.getString("msg");
						// A "timeout" message starts GetSessionTask and returns without a toast.
						// The change is not retried here.
						if("timeout".equals(msg)){
							GetSessionTask gTask = new GetSessionTask(ModifyPhone.this);
							gTask.execute();
							return;
						}
						showToast(msg);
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
	
	/**
	 * Requests an SMS code for the old or the new number. On success it starts the shared
	 * countdown.
	 */
	class CheckCode extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = null;
			cpd = CustomProgressDialog.createDialog(ModifyPhone.this);
			cpd.setMessage("获取验证码...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... arg0) {
			String _return = "";
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair token = new BasicNameValuePair("token", loginConfig.getApp_token());
			NameValuePair mobile = null;
			NameValuePair type = null;
			// The old number is sent with type "2" and the new number with type "1".
			if (isNext) {
				mobile = new BasicNameValuePair("mobile", oldPhone);	//获取码手机号码
				type = new BasicNameValuePair("type", "2");
			}else{
				mobile = new BasicNameValuePair("mobile", newPhone);  
				type = new BasicNameValuePair("type", "1");
			}
			ps.add(token);
			ps.add(mobile);
			ps.add(type);
			String url =  "https://sms-api.example" + "/index.php/widgets/send/verify";
			_return = MyHttpClient.executeRequest(url, ps);
			return _return;
		}
		
		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			if("error".equals(result)){
				toastError();
			}
			else if("outtime".equals(result) || "requestouttime".equals(result)){
				showToast(getResources().getString(R.string.socket_exception_error));
			}else{
				try {
					JSONObject jsonObj = new JSONObject(result);
					if (jsonObj.getInt("status")==0 && jsonObj.getString("msg").equals("success")) {
						// Which button the countdown drives depends on isNext at each tick, not at
						// this call.
						time.start();
						if (isNext) {
							String maskedPhone = oldPhone.substring(0, 3) + "****"+ oldPhone.substring(7, oldPhone.length());
							tv_verif.setText("验证码已发送到"+maskedPhone+",请注意查收！");
							tv_texNum.setVisibility(View.GONE);
							// The button stays disabled until TimeCount.onFinish re-enables it.
							btn_yzm.setClickable(false);
						}else{
							btn_yzm_.setClickable(false);
						}
					}else{
						String msg = jsonObj.getString("msg");
						showToast(msg);
					}
				} catch (JSONException e) {
					showToast(getResources().getString(R.string.xml_parser_failed));
					e.printStackTrace();
					return;
				}catch (Exception e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
		
	}
}
