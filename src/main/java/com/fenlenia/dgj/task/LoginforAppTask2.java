/*
 * Performs an interactive login in the background while a progress dialog blocks the screen.
 * Unlike the automatic flow, the password in LoginConfig is sent as it is, without decrypting it
 * first, and this task changes no screen. The dialog is created in the constructor, shown in
 * onPreExecute and dismissed first thing in onPostExecute, so every outcome removes it. On success
 * the config is marked online with auto-login, the user's rooms are stored, and LoginforHuanxin
 * starts the chat login.
 */
package com.fenlenia.dgj.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.fenlenia.dgj.activity.ActivitySupport;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.ui.User_huanxin;
import com.fenlenia.dgj.util.DES3Util;
import com.fenlenia.dgj.util.JsonUtil;
import com.fenlenia.dgj.util.LoginforHuanxin;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.UserDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginforAppTask2 extends AsyncTask<String, Void, String>{
	
	private ActivitySupport activitySupport;
	private LoginConfig loginConfig;
	private Context context;
	private DGJApplication dgjApplication;
	private Handler handler;
	private CustomProgressDialog cpd;
	private String TAG = "LoginforAppTask2";

	public LoginforAppTask2(ActivitySupport activitySupport,LoginConfig loginConfig,Handler handler) {
		super();
		this.activitySupport = activitySupport;
		this.loginConfig = loginConfig;
		context = activitySupport.getContext();
		this.handler = handler;
		this.cpd = CustomProgressDialog.createDialog(context);
		// The application object is fetched up front because both the "loginout" branch and the
		// success branch of onPostExecute use it.
		this.dgjApplication = activitySupport.getDGJApplication();
	}
	@Override
	protected void onPreExecute() {
		cpd.setMessage("登录中...");
		// Touches outside the dialog cannot dismiss it, so the user waits for the reply.
		cpd.setCanceledOnTouchOutside(false);
		cpd.show();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		String url = "regControllerApp.do?loginforapp";
		List<NameValuePair> ps = new ArrayList<NameValuePair>();
		NameValuePair pimei = new BasicNameValuePair("imei", loginConfig.getImei());
		NameValuePair pusername = new BasicNameValuePair("username", loginConfig.getUsername());
		NameValuePair ppwd = new BasicNameValuePair("password",loginConfig.getPassword());
		ps.add(pimei);
		ps.add(pusername);
		ps.add(ppwd);
		return MyHttpClient.executeRequest("https://server.example/" +url, ps);
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Any exception from dismiss is logged and ignored, so the result is still handled.
		try{
			cpd.dismiss();
		}catch(Exception e){
			e.printStackTrace();
		}
		Log.i(TAG, "登录  = "+result);
		if("error".equals(result)){//请求失败
			activitySupport.toastError();
		}else if("requestouttime".equals(result)){//请求超时
			activitySupport.showToast(activitySupport.getResources().getString(R.string.request_outtime));
		}else if("outtime".equals(result)){//socket连接超时
			activitySupport.showToast(activitySupport.getResources().getString(R.string.socket_exception_error));
		}else if("loginout".equals(result)){//账号在其他机器登陆
			// Account signed in elsewhere: after the toast, the config is passed to
			// clearLoginConfig.
			activitySupport.showToast(activitySupport.getResources().getString(R.string.login_outline));
			dgjApplication.clearLoginConfig(loginConfig);
		}else{
			try {
				JSONObject jsonObj = new JSONObject(result);
				String suc = jsonObj.getString("success");
				boolean isSuc = Boolean.parseBoolean(suc);
				if (!isSuc) {
					String msg = jsonObj.getString("msg");
					Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
				}else {
					// Saved once before obj is parsed, so the online and auto-login flags persist
					// even if decrypting or parsing the rooms later throws.
					loginConfig.setOnline(true);
					loginConfig.setAutoLogin(true);
					dgjApplication.saveLoginConfig(loginConfig);
					
					String jsonStr = jsonObj.getString("obj");
					if (jsonStr == null || "".equals(jsonStr)) {
						
					}else {
						// obj is encrypted; once decrypted, JsonUtil.getArraylistTwo turns it into
						// one map per room, read by its roomid, roomname and role keys.
						String str = DES3Util.decrypt1(jsonStr, "RESPONSE_KEY_PLACEHOLDER");
						List<HashMap<String, Object>> rooms = JsonUtil.getArraylistTwo(str);
						// 用户的房屋：id以|分隔存入，第一套为当前房屋
						String roomids = "";
						for (HashMap<String, Object> room : rooms) {
							// Builds a |-joined list; for example, rooms with roomid 12 and 15
							// give "12|15", because the empty check only skips the separator
							// before the first id.
							roomids += ("".equals(roomids) ? "" : "|") + room.get("roomid");
						}
						loginConfig.setRoomids(roomids);
						// The first room becomes the current one; with an empty list roomids is
						// saved as "" and the current room, house and role keep their previous
						// values.
						if (rooms.size() > 0) {
							loginConfig.setCurrentRoomId(rooms.get(0).get("roomid").toString());
							loginConfig.setDefHouse(rooms.get(0).get("roomname").toString());
							loginConfig.setRole(rooms.get(0).get("role").toString());
						}
						dgjApplication.saveLoginConfig(loginConfig);
					}
					// The chat login starts only after a successful app login, including when obj
					// is empty.
					LoginforHuanxin huanxin = new LoginforHuanxin(activitySupport, loginConfig);
					huanxin.execute();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed body or a missing success or msg key ends here after logging,
				// without calling super.
				return;
			}catch(Exception ex){
				ex.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	private void initializeContacts() {
		Map<String, User_huanxin> userlist = new HashMap<String, User_huanxin>();
		// 添加user"申请与通知"
		User_huanxin newFriends = new User_huanxin();
		newFriends.setUsername("item_new_friends");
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
		
		// 添加"Robot"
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
