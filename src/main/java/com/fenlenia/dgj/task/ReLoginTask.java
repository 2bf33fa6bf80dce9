/*
 * Re-authenticates a saved account in the background without any dialog or navigation. Only
 * username and password are posted, with the password sent exactly as stored in LoginConfig. If
 * the server accepts the login while the XMPP connection is down, it restarts the application's
 * service and broadcasts "reconect_action" so the main UI can refresh. Failures show up only as
 * toasts through ToastUtils.
 */
package com.fenlenia.dgj.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.manager.XmppConnectionManager;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class ReLoginTask extends AsyncTask<String, Void, String>{
	
	private Context context;
	private CustomProgressDialog cpd;
	private LoginConfig loginConfig;
	private XMPPConnection connection;
	private DGJApplication dgjApplication;

	public ReLoginTask(Context context, LoginConfig loginConfig) {
		super();
		this.context = context;
		this.loginConfig = loginConfig;
		// The connection reference is taken when the task is built and checked only after the
		// reply arrives.
		connection = XmppConnectionManager.getInstance().getConnection();
		// The cast needs the application class to be DGJApplication; any other Application class
		// throws ClassCastException here.
		dgjApplication = (DGJApplication) context.getApplicationContext();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	

	@Override
	protected String doInBackground(String... params) {
		String url = "regControllerApp.do?loginforapp";
		List<NameValuePair> ps = new ArrayList<NameValuePair>();
		NameValuePair pusername = new BasicNameValuePair("username", loginConfig.getUsername());
		NameValuePair ppwd = new BasicNameValuePair("password",loginConfig.getPassword());
		ps.add(pusername);
		ps.add(ppwd);
		return MyHttpClient.executeRequest("https://server.example/" +url, ps);
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Failures only show a toast; nothing is navigated or saved, and the XMPP connection is
		// not touched.
		if("error".equals(result)){//请求失败
			ToastUtils.showToast(context, context.getResources().getString(R.string.message_server_unavailable));
			return;
		}else if("requestouttime".equals(result)){//请求超时
			ToastUtils.showToast(context, context.getResources().getString(R.string.request_outtime));
		}else if("outtime".equals(result)){//socket连接超时
			ToastUtils.showToast(context, context.getResources().getString(R.string.socket_exception_error));
			return;
		}else if("UnknownHostException".equals(result)){//找不到服务器
			ToastUtils.showToast(context, context.getResources().getString(R.string.message_server_unavailable));
			return;
		}
		try {
			JSONObject jsonObj = new JSONObject(result);
			String suc = jsonObj.getString("success");
			boolean isSuc = Boolean.parseBoolean(suc);
			//判断是否需要重新连接
			if(isSuc){
				if (!connection.isConnected()) {
					// 开启service
					dgjApplication.startService();
					// 通知刷新mainUI
					Intent i = new Intent("reconect_action");
					// The action string must match the receiver's filter exactly, spelling
					// included.
					context.sendBroadcast(i);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		super.onPostExecute(result);
	}
}
