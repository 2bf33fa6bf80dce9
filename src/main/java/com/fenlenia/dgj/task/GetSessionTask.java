/*
 * Logs the saved account into the web server and, on success, brings the app online.
 * doInBackground reads LoginConfig from the application, decrypts the password and posts IMEI,
 * password and username. onPostExecute turns the known error strings and any reply with success
 * false into toasts. On success it marks the config online, saves it, starts the application's
 * service, refreshes the activity if one was given, and broadcasts "reconect_action", which
 * ReConnectService treats like a network change to reconnect XMPP.
 */
package com.fenlenia.dgj.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.intface.IActivitySupport;
import com.fenlenia.dgj.util.DES3Util;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSessionTask extends AsyncTask<String , Void , String> {

	private LoginConfig loginConfig;
	
	private IActivitySupport activitySupport;
	
	private Context context;
	
	private DGJApplication dgjApplication;
	
	
	
	public GetSessionTask(IActivitySupport activitySupport){
		this.activitySupport =activitySupport;
		this.context = activitySupport.getContext();
		this.dgjApplication = activitySupport.getDGJApplication();
	}
	
	/**
	 * Used without an activity: activitySupport stays null, so no refresh happens.
	 */
	public GetSessionTask(DGJApplication dgjApplication){
		this.dgjApplication = dgjApplication; 
		this.context = dgjApplication;
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		// Read in the background and reused by onPostExecute to save the online flag.
		loginConfig = dgjApplication.getLoginConfig();
		String psw=loginConfig.getPassword();
		String url="regControllerApp.do?loginforapp";				
		
		List<NameValuePair> ps = new ArrayList<NameValuePair>();
		NameValuePair pimei=new BasicNameValuePair("imei", loginConfig.getImei());

		// If decryption throws, the stored password is sent unchanged.
		try {
			psw = DES3Util.decrypt1(psw, "PLACEHOLDER_PASSWORD_KEY");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		NameValuePair pusername=new BasicNameValuePair("username", loginConfig.getUsername());
		NameValuePair ppwd = new BasicNameValuePair("password", psw);
		ps.add(pimei);
		ps.add(ppwd);
		ps.add(pusername);
		String resultStr=MyHttpClient.executeRequest("https://server.example/"+url, ps);
		return resultStr;
	}

	@Override
	protected void onPostExecute(String result) {		
		// The strings "error", "requestouttime" and "outtime" each map to their own toast; any
		// other result is parsed as JSON.
		if(result.equals("error")){
			ToastUtils.showToast(context, context.getResources().getString(R.string.message_server_unavailable));
			
		}else if("requestouttime".equals(result)){
			ToastUtils.showToast(context, context.getResources().getString(R.string.request_outtime));
			
		}else if("outtime".equals(result)){
			ToastUtils.showToast(context, context.getResources().getString(R.string.socket_exception_error));
			
		}else{
			try {
				JSONObject jsonObj = new JSONObject(result);
				boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
				if(!isSuc){
					String msg=jsonObj.getString("msg");
					// A "timeout" message is replaced by the server-unavailable text; other
					// messages are shown as sent.
					if("timeout".equals(msg)){
						ToastUtils.showToast(context, context.getResources().getString(R.string.message_server_unavailable));
					}else{
						ToastUtils.showToast(context, msg);
					}				
					return;
				}
			} catch (JSONException e) {
				// Unparsable replies end silently, with no toast and nothing saved.
				e.printStackTrace();
				return;
			}
			loginConfig.setOnline(true);
			dgjApplication.saveLoginConfig(loginConfig);
			dgjApplication.startService(); 
			if(activitySupport!=null){
				activitySupport.refresh();
			}
			
			Intent intent=new Intent();
			intent.setAction("reconect_action");
			context.sendBroadcast(intent);	
			super.onPostExecute(result);			
		}
		
		
	}

}
