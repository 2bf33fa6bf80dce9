/*
 * Shows the authorizations granted for the current room in a list and lets the user open one for
 * editing. onActivityCreated binds the views and the item click handler, and every onResume starts
 * GetRoomUserTask, which posts the room id, decrypts and parses the reply and replaces userLists
 * and the adapter. When the server answers with a "timeout" message, GetSessionIdTask logs in
 * again and, on success, calls notiFragmentData to repeat the query and broadcasts
 * "reconect_action". The row list and the clicked row's id are fields shared by the tasks'
 * main-thread callbacks and the click handler.
 */
package com.fenlenia.dgj.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlenia.dgj.activity.ModifyTime;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.adapter.RoomUserAdapter;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.DES3Util;
import com.fenlenia.dgj.util.JsonUtil;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SQCXFragment extends MyFragment {

	private DatePickerDialog dpd = null;
	private TextView tv_time;
	private ListView lv_sqcx;
	private LoginConfig loginConfig;
	private RoomUserAdapter adapter;
	/**
	 * Starts empty, so zero rows are seen until the first successful load; each load replaces this
	 * reference rather than adding to the old list.
	 */
	private List<HashMap<String, Object>> userLists = new ArrayList<HashMap<String, Object>>();
	private TextView no_info;
	private String accTime = "";
	private boolean isVisible;
	private String id;
	private DGJApplication dgjApplication;
	private CustomProgressDialog cpd;
	private View coView;
	private LinearLayout li_time;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (coView == null) {
			coView = inflater.inflate(R.layout.sqcx, null);
		}
		ViewGroup parent = (ViewGroup) coView.getParent();
		if (parent != null) {
			parent.removeView(coView);
		}
		coView = inflater.inflate(R.layout.sqcx, null);
		return coView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);// 此句不可少！
		// The flag is read back from getUserVisibleHint after the superclass has stored the new
		// value, so it always matches the stored hint.
		if (getUserVisibleHint()) {
			isVisible = true;
		} else {
			isVisible = false;
		}
	}

	protected void findView() {
		lv_sqcx = (ListView) coView.findViewById(R.id.lv_sqcx);
		tv_time = (TextView) coView.findViewById(R.id.tv_room_overtime);
		li_time = (LinearLayout) coView.findViewById(R.id.linearLayout_time);
		no_info = (TextView) coView.findViewById(R.id.no_info_sq);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// findView must run before init, because init attaches the click listener to lv_sqcx,
		// which findView looks up in coView.
		findView();
		init();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Reloads on every resume, so returning from ModifyTime shows the edited entries; nothing
		// is queried when validateInternet reports no connection.
		notiFragmentData();
		super.onResume();
	}

	protected void init() {
		dgjApplication = (DGJApplication) getActivity().getApplication();
		loginConfig = dgjApplication.getLoginConfig();
		/*
		 * 给ListView绑定监听事件
		 * */
		lv_sqcx.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long id) {
				// Rapid repeat taps are ignored so only one ModifyTime screen opens; pos indexes
				// userLists, the list the adapter was built from, and string concatenation turns a
				// missing id into "null".
				if (!AndroidTool.isFastDoubleClick()) {
					SQCXFragment.this.id = userLists.get(pos).get("id") + "";
					Intent i = new Intent(getActivity(), ModifyTime.class);
					i.putExtra("id", SQCXFragment.this.id);
					startActivity(i);
					getActivity().overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
	}

	public void notiFragmentData() {
		if (validateInternet()) {
			GetRoomUserTask gTask = new GetRoomUserTask();
			gTask.execute();
		}
	}

	/**
	 * Returns true when at least one row is loaded; for example zero rows makes the no-info notice
	 * visible and returns false.
	 */
	private boolean initTextNotice() {
		boolean isHave = false;
		// 判断集合是否为空，若为空则显示暂无信息提示
		if (userLists.size() == 0) {
			no_info.setVisibility(View.VISIBLE);
		} else {
			no_info.setVisibility(View.GONE);
			isHave = true;
		}
		return isHave;
	}

	/**
	 * Fetches the room's authorization list off the main thread, showing a non-dismissable
	 * progress dialog while the request runs.
	 */
	class GetRoomUserTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			cpd = CustomProgressDialog.createDialog(getActivity());
			cpd.setMessage("加载中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair proomid = new BasicNameValuePair("roomid",
					loginConfig.getCurrentRoomId());
			ps.add(proomid);
			String url = "regControllerApp.do?queryAuthorization";
			return MyHttpClient
					.executeRequest("https://portal.example/" + url, ps);
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed before any branch, so early returns still close it; the
			// strings "error", "requestouttime", "outtime" and "loginout" come back instead of
			// JSON and are tested before parsing.
			cpd.dismiss();
			// 此处根据返回内容判断是否请求成功
			if ("error".equals(result)) {
				showToast(getResources().getString(
						R.string.message_server_unavailable));
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(
						R.string.socket_exception_error));
			} else if ("loginout".equals(result)) {
				// 用户被踢下线
				kickUser();
			} else {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					// "success" is read as a string and parsed, so only a case-insensitive "true"
					// counts as success and any other value takes the failure path.
					boolean isSuc = Boolean
							.parseBoolean(jsonObj.getString("success"));
					if (!isSuc) {
						String msg = jsonObj.getString("msg");
						// A "timeout" message is treated as an expired session: GetSessionIdTask
						// logs in again and then reloads, so this reply is dropped; any other
						// failure only shows the empty notice.
						if ("timeout".equals(msg)) {
							GetSessionIdTask gTask = new GetSessionIdTask();
							gTask.execute();
							return;
						}
						no_info.setVisibility(View.VISIBLE);
						return;
					}
					String jsonStr = jsonObj.getString("obj");
					// 得到解密后的json字符串
					jsonStr = DES3Util.decrypt1(jsonStr, "DES3_KEY_PLACEHOLDER");
					// A new adapter is built on each load because userLists now points to a
					// different list object than the one the previous adapter holds.
					userLists = JsonUtil.getArraylistTwo(jsonStr);
					// 实例化适配器
					adapter = new RoomUserAdapter(userLists, getActivity(),
							lv_sqcx);
					// 适配器与LV绑定
					lv_sqcx.setAdapter(adapter);
					no_info.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Re-establishes the server session after a timeout reply; unlike GetRoomUserTask it shows no
	 * progress dialog.
	 */
	class GetSessionIdTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = "regControllerApp.do?loginforapp";
			return MyHttpClient.executeRequest2("https://portal.example/" + url);
		}

		@Override
		protected void onPostExecute(String result) {
			// The fragment may have been detached while the request ran, and getResources and
			// sendBroadcast below need an attached activity.
			if (getActivity() == null) {
				return;
			}
			// 此处根据返回内容判断是否请求成功
			if (result.equals("error")) {
				showToast(getResources().getString(
						R.string.message_server_unavailable));
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(
						R.string.socket_exception_error));
			} else if ("loginout".equals(result)) {
				// 用户被踢下线
				kickUser();
			} else {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					boolean isSuc = Boolean
							.parseBoolean(jsonObj.getString("success"));
					if (!isSuc) {
						String msg = jsonObj.getString("msg");
						if ("timeout".equals(msg)) {
							showToast(getResources().getString(
									R.string.message_server_unavailable));
							return;
						}
						showToast(msg);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Repeats the authorization query with the new session and broadcasts
				// "reconect_action"; a reply that is not JSON also reaches here, since its
				// exception is only logged.
				notiFragmentData();
				Intent i = new Intent();
				i.setAction("reconect_action");
				getActivity().sendBroadcast(i);
				super.onPostExecute(result);
			}
		}
	}
}
