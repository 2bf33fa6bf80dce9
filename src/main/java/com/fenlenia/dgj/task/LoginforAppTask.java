/*
 * Runs an automatic login for an already stored account in the background, then on the UI thread
 * sends the user to the main screen or back to the login screen. doInBackground decrypts the
 * stored password in place and posts imei, username and password to the loginforapp endpoint.
 * onPostExecute first checks for sentinel strings, then parses a JSON reply. Network failures
 * still open MyMainActivity, a rejected login marks the account offline through gotologin, and a
 * successful one restores the encrypted password, reads the obj payload and saves the config as
 * online.
 */
package com.fenlenia.dgj.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.fenlenia.dgj.activity.ActivitySupport;
import com.fenlenia.dgj.activity.Login;
import com.fenlenia.dgj.activity.MyMainActivity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.DES3Util;
import com.fenlenia.dgj.util.JsonUtil;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginforAppTask  extends AsyncTask<String, Void, String>{
	
	/**
	 * Calling screen; it supplies the Context, toasts and the application object, and it is
	 * finished after every navigation.
	 */
	private ActivitySupport activitySupport;
	private LoginConfig loginConfig;
	private Context context;
	private DGJApplication dgjApplication;
	private Handler handler;

	public LoginforAppTask(ActivitySupport activitySupport,LoginConfig loginConfig,Handler handler) {
		super();
		this.activitySupport = activitySupport;
		this.loginConfig = loginConfig;
		context = activitySupport.getContext();
		this.handler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		String url = "regControllerApp.do?loginforapp";
		List<NameValuePair> ps = new ArrayList<NameValuePair>();
		NameValuePair pimei = new BasicNameValuePair("imei", loginConfig.getImei());
		NameValuePair pusername = new BasicNameValuePair("username", loginConfig.getUsername());
		try {
			// Replaces the password on the shared LoginConfig with its decrypted form, so the
			// object holds plain text until onPostExecute encrypts it again; if decryption throws,
			// the stored value is sent unchanged.
			loginConfig.setPassword(DES3Util.decrypt1(loginConfig.getPassword(), "PASSWORD_KEY_PLACEHOLDER"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		NameValuePair ppwd = new BasicNameValuePair("password",loginConfig.getPassword());
		ps.add(pimei);
		ps.add(pusername);
		ps.add(ppwd);
		// The returned string is either the response body or one of the sentinel values tested in
		// onPostExecute.
		return MyHttpClient.executeRequest("https://server.example/" +url, ps);
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Sentinel strings are checked before any JSON parsing; the "error", "outtime" and
		// "UnknownHostException" branches still open the main screen without saving the config.
		if("error".equals(result)){//请求失败
			activitySupport.toastError();
			getMyMainActivity();
			return;
		}else if("requestouttime".equals(result)){//请求超时
			activitySupport.showToast(activitySupport.getResources().getString(R.string.request_outtime));
		}else if("outtime".equals(result)){//socket连接超时
			activitySupport.showToast(context.getResources().getString(R.string.socket_exception_error));
			getMyMainActivity();
			return;
		}else if("UnknownHostException".equals(result)){//找不到服务器
			getMyMainActivity();
			return;
		}else if("loginout".equals(result)){//账号在其他机器登陆
			// Another device holds the session, so the task hands off to kickUser and does no
			// navigation of its own.
			activitySupport.kickUser();
			return ;
		}
		System.out.println("result = "+result);
		try {
			JSONObject jsonObj = new JSONObject(result);
			String suc = jsonObj.getString("success");
			// success is read as a string, so Boolean.parseBoolean treats anything other than a
			// case-insensitive "true" as a failed login.
			boolean isSuc = Boolean.parseBoolean(suc);
			if (!isSuc) {
				String msg = jsonObj.getString("msg");
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				//跳转到登录界面
				gotologin();
			}else {
				// Restores the encrypted form that doInBackground replaced, so on this path the
				// config is saved with the encrypted password.
				String encryptedPassword = DES3Util.desCrypto(loginConfig.getPassword().getBytes("utf-8"), "PASSWORD_KEY_PLACEHOLDER");
				loginConfig.setPassword(encryptedPassword);
				String jsonStr = jsonObj.getString("obj");
				if (jsonStr == null || "".equals(jsonStr)) {
					
				}else {
					// The obj field is encrypted as well; its decrypted text goes to
					// JsonUtil.getArraylistTwo, and the returned value is not kept.
					String str = DES3Util.decrypt1(jsonStr, "RESPONSE_KEY_PLACEHOLDER");
					JsonUtil.getArraylistTwo(str);
				}
				Toast.makeText(context, "欢迎回家", Toast.LENGTH_SHORT).show();
				dgjApplication = activitySupport.getDGJApplication();
				// finish inside getMyMainActivity only schedules the activity's end, so the online
				// flag and the save below still run.
				getMyMainActivity();
				loginConfig.setOnline(true);
				dgjApplication.saveLoginConfig(loginConfig);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		super.onPostExecute(result);
	}

	/**
	 * Marks the account offline and saves that before opening Login, then finishes the caller with
	 * the slide-up animation.
	 */
	protected void gotologin() {
		Intent i = new Intent(context, Login.class);
		//清除任务栈中位于登录界面之上的activity
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginConfig.setOnline(false);
		dgjApplication = activitySupport.getDGJApplication();
		dgjApplication.saveLoginConfig(loginConfig);
		context.startActivity(i);
		activitySupport.finish();
		activitySupport.overridePendingTransition(R.anim.silde_up_in, R.anim.silde_up_out);
	}

	/**
	 * Opens MyMainActivity with no extra intent flags and uses the push-left animation, unlike the
	 * slide-up transition used for the login screen.
	 */
	protected void getMyMainActivity() {
		Intent intent = new Intent();
		intent.setClass(context, MyMainActivity.class);
		context.startActivity(intent);
		// 调用finish方法，销毁当前的activity，否则会再栈里面保留
		activitySupport.finish();
		activitySupport.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
}
