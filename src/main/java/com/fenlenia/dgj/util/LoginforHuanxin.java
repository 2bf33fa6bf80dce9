/*
 * Logs the user in to the backend and then to the Easemob chat server, as an AsyncTask.
 * onPreExecute shows a progress dialog that ignores outside touches. doInBackground posts the
 * stored username and token and returns the raw response. onPostExecute dismisses the dialog and
 * turns known failure strings into toasts or a kick-out; on status 0 it copies the profile into
 * the LoginConfig, the application object and DBhelper, then opens MyMainActivity. After that it
 * logs in to chat, and the success callback loads local groups and conversations and seeds the
 * contact list.
 */
package com.fenlenia.dgj.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.fenlenia.dgj.activity.ActivitySupport;
import com.fenlenia.dgj.activity.MyMainActivity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.db.DBhelper;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.ui.User_huanxin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginforHuanxin extends AsyncTask<String, Void, String> {

	private Context context;
	private DGJApplication dgjApplication;
	private CustomProgressDialog cpd;
	private ActivitySupport activitySupport;
	private LoginConfig loginConfig;
	private String TAG = "LoginforHuanxin";
	
	/**
	 * The dialog is created here from the activity's context, and as an AsyncTask an instance can
	 * be executed only once.
	 */
	public LoginforHuanxin(ActivitySupport activity, LoginConfig loginConfig) {
		this.loginConfig = loginConfig;
		this.context = activity.getContext();
		this.activitySupport = activity;
		cpd = CustomProgressDialog.createDialog(context);
	}
	
	@Override
	protected void onPreExecute() {
		cpd.setMessage("登录中...");
		cpd.setCanceledOnTouchOutside(false);
		cpd.show();
		
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... params) {
		// The path is appended to the server base. The response string, including any failure
		// marker, goes unchanged to onPostExecute.
		String url ="/index.php/user/user/hx_user";
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		NameValuePair nvussername = new BasicNameValuePair("username",
				loginConfig.getUsername());
		NameValuePair nvtoken = new BasicNameValuePair("token",
				loginConfig.getApp_token());
		param.add(nvussername);
		param.add(nvtoken);
		String result = MyHttpClient.executeRequest("https://server.example"
				+ url, param);
		return result;
	}
	
	@Override
	protected void onPostExecute(String json) {
		super.onPostExecute(json);
		cpd.dismiss();
		
		// Failures arrive as these fixed strings rather than JSON, so they are matched before any
		// parsing. "loginout" hands control to kickUser.
		if("error".equals(json)){
			activitySupport.toastError();
			return;
		}else if("requestouttime".equals(json)){
			activitySupport.showToast(activitySupport.getResources().getString(R.string.request_outtime));
		}else if("outtime".equals(json)){
			activitySupport.showToast(context.getResources().getString(R.string.socket_exception_error));
			return;
		}else if("UnknownHostException".equals(json)){
			activitySupport.showToast("登录失败，请重新登录");
			return;
		}else if("loginout".equals(json)){
			activitySupport.kickUser();
			return;
		}
		Log.i(TAG, "环信用户信息 = " + json);
		dgjApplication = activitySupport.getDGJApplication();
		try {
			JSONObject jsonObj = new JSONObject(json);
			// Status 0 means success, and any other value passes the whole object to
			// showErrorToast. A missing key under result throws JSONException, which is only
			// printed, so the screen stays open with no error toast.
			if (jsonObj.getInt("status") == 0) {
				Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
				
				String id =jsonObj.getJSONObject("result").getString("id");
				loginConfig.setUserid(id);
				loginConfig.setRealname(jsonObj.getJSONObject("result").getString("realname"));
				loginConfig.setNickname(jsonObj.getJSONObject("result").getString("nickname"));
				loginConfig.setScore(jsonObj.getJSONObject("result").getString("integralnumber"));
				loginConfig.setSex(jsonObj.getJSONObject("result").getString("sex"));
				loginConfig.setUseravatar(jsonObj.getJSONObject("result").getString("avatar"));
				loginConfig.setSignname(jsonObj.getJSONObject("result").getString("sign"));
				
				dgjApplication = activitySupport.getDGJApplication();
				dgjApplication.setAvatar(jsonObj.getJSONObject("result").getString("avatar"));
				dgjApplication.setUsernick(jsonObj.getJSONObject("result").getString("nickname"));
				DBhelper.setInfo("avatar",jsonObj.getJSONObject("result").getString("avatar"));
				DBhelper.setInfo("nickname",jsonObj.getJSONObject("result").getString("nickname"));
				DBhelper.setInfo("usernick", jsonObj.getJSONObject("result").getString("username"));
				// The profile fields are set on loginConfig first, so this save stores them
				// together with the new user id.
				dgjApplication.saveLoginConfig(loginConfig);

				// 转入首页
				Intent intent = new Intent();
				intent.setClass(context, MyMainActivity.class);
				context.startActivity(intent);
				
				// The login screen is finished before the chat login starts. That login uses the
				// backend user id with the same constant password that onSuccess stores, and a
				// chat failure is only logged, so the user reaches the main screen either way.
				activitySupport.finish();
				// 左右滑动转场效果
				activitySupport.overridePendingTransition(R.anim.from_right_to_left_in, R.anim.from_right_to_left_out);
				
				
				// 调用sdk登陆方法登陆聊天服务器
				EMChatManager.getInstance().login(jsonObj.getJSONObject("result").getString("id"), "CHAT_PASSWORD_PLACEHOLDER", new EMCallBack() {

					@Override
					public void onSuccess() {
						
						Log.i(TAG, "环信登录成功 userID = " + loginConfig.getUserid() );
						

						// Records the chat credentials in the application singleton once the chat
						// server accepts them.
						DGJApplication.getInstance().setUserName(loginConfig.getUserid());
						DGJApplication.getInstance().setPassword("CHAT_PASSWORD_PLACEHOLDER");

						// An exception while loading groups, loading conversations or seeding
						// contacts is printed and skipped, so the nickname update below still
						// runs.
						try {
							// 加载所有本地群和会话
							EMGroupManager.getInstance().loadAllGroups();
							EMChatManager.getInstance().loadAllConversations();
						    // 处理好友和群组
                            initializeContacts();
                            
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Sends the trimmed DGJApplication.currentUserNick as the chat nickname; a
						// false result is only logged.
						boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(
								DGJApplication.currentUserNick.trim());
						if (!updatenick) {
							Log.e(TAG, "update current user nick fail");
						}

						
					}

					@Override
					public void onProgress(int arg0, String arg1) {
						Log.i(TAG, "onprogress");
						
					}

					@Override
					public void onError(final int code, final String message) {
						Log.i(TAG, message);
						Log.i(TAG,"帐号或密码错误！");
					}
				});
				
			} else {
				activitySupport.showErrorToast(jsonObj);
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 初始化联系人相关的信息
	 */
	private void initializeContacts() {
		// Builds three placeholder entries for the friend-request, group and robot rows, keyed by
		// their usernames. The same map goes to the application's in-memory contact list and, as a
		// list, to UserDao.
		Map<String, User_huanxin> userlist = new HashMap<String, User_huanxin>();
		// 添加user"申请与通知"
		User_huanxin newFriends = new User_huanxin();
		newFriends.setUsername("item_new_friends");
		// The labels come from string resources, so the context must still resolve resources when
		// this runs from the chat callback.
		String strChat = context.getResources().getString(R.string.Application_and_notify);
		newFriends.setNick(strChat);

		userlist.put("item_new_friends", newFriends);
		// 添加"群聊"
		User_huanxin groupUser = new User_huanxin();
		String strGroup = context.getResources().getString(R.string.group_chat);
		groupUser.setUsername("item_groups");
		groupUser.setNick(strGroup);
		groupUser.setHeader("");
		userlist.put("item_groups", groupUser);

		// 添加"机器人"
		User_huanxin robotUser = new User_huanxin();
		String strRobot = context.getResources().getString(R.string.robot_chat);
		robotUser.setUsername("item_robots");
		robotUser.setNick(strRobot);
		robotUser.setHeader("");
		userlist.put("item_robots", robotUser);

		// 存入内存
		DGJApplication.getInstance().setContactList(userlist);
		// 存入db
		UserDao dao = new UserDao(context);
		List<User_huanxin> users = new ArrayList<User_huanxin>(userlist.values());
		dao.saveContactList(users);

	}
	
}
