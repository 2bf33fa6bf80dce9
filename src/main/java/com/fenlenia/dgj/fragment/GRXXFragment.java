/*
 * Shows the signed-in user's personal messages from the server in a pull-to-refresh list and lets
 * the user tick rows and delete them. onActivityCreated runs findView, which wires the views and
 * listeners, and then init, which reads the LoginConfig from the application and starts
 * usergerenxiangqing; that task parses the JSON "result" array into IMMessage objects and puts
 * them in UserMsgAdapter. Ticking a row adds it to the shared selectedList and shows the delete
 * bar. The delete icon joins the selected ids into deleteIds and runs userdelete, which on status
 * 0 drops those rows and rebuilds the adapter. A broadcast receiver is registered in onResume and
 * unregistered in onPause.
 */
package com.fenlenia.dgj.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.GRXX_ImageView;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.view.AutoListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GRXXFragment extends Fragment {
	public final String TAG = "GRXXFragment";
	private LoginConfig loginConfig;
	protected boolean isVisible;
	private List<HashMap<String, Object>> userMsgLists;
	private Map<String, Object> userMsgInfo;
	private UserMsgAdapter adapter;
	private ContacterReceiver receiver;
	protected String roomid, uuid, username, housename;
	private View view;
	private AutoListView lv_msg = null;
	private DGJApplication dgjApplication = null;
	/**
	 * Holds the messages from the latest successful fetch and is replaced by a new ArrayList each
	 * time. userdelete removes deleted rows from it and hands it to a new adapter.
	 */
	private List<IMMessage> list;
	private View coView;
	private LayoutInflater mInflater;
	/**
	 * Holds the rows the user has ticked and is shared by the adapter, the delete click handler
	 * and both tasks. It is created in findView, so findView must run before any adapter is bound.
	 */
	private List<IMMessage> selectedList;
	private View view_delete;
	protected boolean imagedelete = true;
	/**
	 * Starts at 1 and is reset to 1 on refresh. At 1 the load task binds a new adapter; any other
	 * value only notifies the existing one. userdelete also sends it as "page".
	 */
	private int page = 1;
	private TextView no_info;
	private ImageView icon_delete;
	/**
	 * Comma-joined room ids of the selected messages, rebuilt on every delete click.
	 */
	private String deleteIds = "";
	/**
	 * True only for the first load started by init, so that only that load shows the blocking
	 * progress dialog. Refresh and load-more set it to false and rely on the list's own indicator.
	 */
	private boolean iscpd2 = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (coView == null) {
			coView = inflater.inflate(R.layout.grxx, null);
		}
		ViewGroup parent = (ViewGroup) coView.getParent();
		if (parent != null) {
			parent.removeView(coView);
		}
		coView = inflater.inflate(R.layout.grxx, null);
		return coView;
	}

	/**
	 * Must run before init, because the tasks started there touch lv_msg, view, view_delete and
	 * selectedList.
	 */
	protected void findView() {
		lv_msg = (AutoListView) coView.findViewById(R.id.lv_grxx);
		view_delete = coView.findViewById(R.id.rl_grxx_delete);
		lv_msg.setDividerHeight(0);
		view = coView.findViewById(R.id.view_time_5);
		selectedList = new ArrayList<IMMessage>();
		no_info = (TextView) coView.findViewById(R.id.no_info_gr);
		icon_delete = (ImageView) coView.findViewById(R.id.icon_delete);
		lv_msg.setOnLoadListener(new AutoListView.OnLoadListener() {

			@Override
			public void onLoad() {
				iscpd2 = false;
				// page ends up unchanged
				page = page + 1;
				page = page - 1;
				new usergerenxiangqing().execute("");

			}

		});
		lv_msg.setOnRefreshListener(new AutoListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				page = 1;
				iscpd2 = false;
				new usergerenxiangqing().execute("");
			}
		});
		icon_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One selected item with id 7 gives "7" with no comma. Ids 7 and 9 give "7,9,", so
				// a trailing comma is kept whenever more than one item is selected.
				deleteIds = "";
				for (int i = 0; i < selectedList.size(); i++) {
					if (selectedList.size() == 1) {
						deleteIds = selectedList.get(i).getroomid();
					} else {
						deleteIds += selectedList.get(i).getroomid() + ",";
					}
				}
				new userdelete().execute("");
			}
		});

	}

	/**
	 * getUserVisibleHint is read before super stores the new value, so isVisible is set from the
	 * previous hint. It becomes true when the fragment was hidden before this call. The config is
	 * refreshed only while attached to an activity.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (!this.getUserVisibleHint()) {
			isVisible = true;
			if (this.getActivity() != null) {
				dgjApplication = (DGJApplication) getActivity()
						.getApplication();
				loginConfig = dgjApplication.getLoginConfig();
				notiFragmentData();
			}
		} else {
			isVisible = false;
		}
		super.setUserVisibleHint(isVisibleToUser);

	}

	@Override
	public void onStart() {
		Log.i(TAG, "wwwwwwwwGRXXonStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "wwwwwwwwGRXXonResume");
		// A new receiver is registered on every resume. This pairs with the single unregister in
		// onPause, so each registration is removed before the next one.
		receiver = new ContacterReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("roster.newmessage");
		filter.addAction("outtimenotice");
		this.getActivity().registerReceiver(receiver, filter);
		notiFragmentData();
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i(TAG, "wwwwwwwwwwwGRXXonPause");
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "wwwwwwwwwwwGRXXonDestroyView");
		super.onDestroyView();
	}

	/**
	 * Also sets dgjApplication, which notiFragmentData needs later when it is called from onResume
	 * or the receiver.
	 */
	protected void init() {
		dgjApplication = (DGJApplication) getActivity()
				.getApplication();
		loginConfig = dgjApplication.getLoginConfig();
		loginConfig.getCurrentRoomId();
		String username = loginConfig.getUsername();
		Log.i("GRXXFragment", "username" + username);
		// Makes this first fetch show the progress dialog.
		iscpd2 = true;
		new usergerenxiangqing().execute("");

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "wwwwwwwwwwwGRXXonActivityCreated");
		findView();
		init();
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Only re-reads LoginConfig from the application, so dgjApplication must already be set by
	 * init or setUserVisibleHint.
	 */
	public void notiFragmentData() {
		loginConfig = dgjApplication.getLoginConfig();

	}

	/**
	 * Reacts only to broadcasts whose "roomid" extra matches the current room id from LoginConfig.
	 */
	class ContacterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String id = intent.getStringExtra("roomid");
			String type = intent.getStringExtra("type");
			String curRoomid = loginConfig.getCurrentRoomId();
			if ("roster.newmessage".equals(action)) {
				// A new message for the current room refreshes the config unless its "type" extra
				// equals the public-message string.
				if (id.equals(curRoomid) && !"公共消息".equals(type)) {
					notiFragmentData();
				}
			} else if ("outtimenotice".equals(action)) {
				// A timeout notice for the current room clears the list by detaching the adapter.
				if (curRoomid.equals(id)) {
					lv_msg.setAdapter(null);
				}
			}
		}
	}

	/**
	 * Binds one IMMessage per row. Each row's tick state is kept in the outer selectedList rather
	 * than in the adapter.
	 */
	class UserMsgAdapter extends BaseAdapter {
		Context context;
		boolean image = true;
		private List<IMMessage> list;

		UserMsgAdapter(Context context, List<IMMessage> list) {
			this.list = list;
			this.context = context;
			if (context != null) {
				// Sets the fragment's shared mInflater, which getView needs before it can inflate
				// new rows.
				mInflater = LayoutInflater.from(context);
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				if (mInflater != null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.listview_item_time,
							null);
					holder.title = (TextView) convertView
							.findViewById(R.id.msg_title);
					holder.time = (TextView) convertView
							.findViewById(R.id.msg_time);
					holder.content = (TextView) convertView
							.findViewById(R.id.msg_content);
					holder.delete = (GRXX_ImageView) convertView
							.findViewById(R.id.image_amp);
					holder.tv_time_miao = (TextView) convertView.findViewById(R.id.tv_time_miao);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(list.get(position).gettitle()
					.toString());
			// sendtime must have at least 16 characters. For text laid out as yyyy-MM-dd HH:mm:ss,
			// characters 2 to 9 give "yy-MM-dd" for the date view and characters 10 to 15 give "
			// HH:mm" for tv_time_miao.
			holder.time.setText(list.get(position).getTime()
					.toString().substring(2,10));
			holder.tv_time_miao.setText(list.get(position).getTime().toString().substring(10, 16));
			holder.content.setText(list.get(position).getContent()
					.toString());
			// The position is stored on the recycled image view so the click listener can find the
			// matching list item later.
			holder.delete.setCode(position);
			// The tick state is taken again from selectedList on every bind, so a recycled row
			// does not keep another row's tick.
			holder.delete.setImage(selectedList.contains(list.get(position)));
			holder.delete.setImageResource(holder.delete.isImage() ? R.drawable.icon_selected_tongzhi : R.drawable.icon_noselected);
			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ignores taps that AndroidTool treats as a fast double click, so a quick
					// double tap does not toggle the row twice.
					if (!AndroidTool.isFastDoubleClick()) {
						GRXX_ImageView imageView = (GRXX_ImageView) v;
						if (!imageView.isImage()) {
							imageView.setImageResource(R.drawable.icon_selected_tongzhi);
							imageView.setImage(true);
							selectedList.add(list.get(imageView.getCode()));
							// The delete bar is shown as soon as one row is ticked.
							view_delete.setVisibility(View.VISIBLE);
						} else {
							imageView.setImageResource(R.drawable.icon_noselected);
							selectedList.remove(list.get(imageView.getCode()));
							imageView.setImage(false);
							// The delete bar is hidden again only when the last ticked row is
							// unticked.
							if (selectedList.size() < 1) {
								view_delete.setVisibility(View.GONE);
							}

						}
					}
				}
			});

			return convertView;
		}

		private class ViewHolder {
			TextView title;
			TextView time;
			TextView content,tv_time_miao;
			GRXX_ImageView delete;

		}
	}

	/**
	 * Posts token, info_id (the joined deleteIds) and page to the delete endpoint, with a progress
	 * dialog shown for the whole request.
	 */
	class userdelete extends AsyncTask<String, Void, String> {
		private CustomProgressDialog cpd;

		@Override
		protected void onPreExecute() {
			cpd = CustomProgressDialog.createDialog(getActivity());
			cpd.setMessage("删除中 ...");
			cpd.setCanceledOnTouchOutside(false);
			cpd.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String usl = "/index.php/info/info/del_info";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair npinfoid = new BasicNameValuePair("info_id", deleteIds);
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair nppage = new BasicNameValuePair("page", page + "");
			list.add(nptoken);
			list.add(npinfoid);
			list.add(nppage);
			String results = MyHttpClient.executeRequest("https://server.example" + usl, list);
			return results;
		}

		@Override
		protected void onPostExecute(String result) {
			if (cpd != null) {
				cpd.dismiss();
			}
			Log.i(TAG, result);

			super.onPostExecute(result);
			JSONObject jsob;
			try {
				jsob = new JSONObject(result);
				int status = jsob.getInt("status");
				if (status == 0) {
					// When every loaded row was selected, the time header view is hidden as well.
					if (list.size() == selectedList.size()) {
						view.setVisibility(View.GONE);
					}
					// Removes each loaded message whose room id matches a selected one, comparing
					// ids rather than object identity.
					for (int i = 0; i < selectedList.size(); i++) {
						for (int j = 0; j < list.size(); j++) {
							if (selectedList.get(i).getroomid()
									.equals(list.get(j).getroomid())) {
								list.remove(j);
							}
						}
					}
					// Clears the selection and binds a fresh adapter, so row positions match the
					// shortened list.
					selectedList.clear();
					adapter = new UserMsgAdapter(
							getActivity(), list);
					lv_msg.setAdapter(adapter);
					view_delete.setVisibility(View.GONE);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Fetches the user's messages using the username and token from LoginConfig.
	 */
	class usergerenxiangqing extends AsyncTask<String, Void, String> {

		private CustomProgressDialog cpd;

		public usergerenxiangqing() {
			// The dialog is built in the constructor, so the task must be created while the
			// fragment is attached to an activity.
			cpd = CustomProgressDialog.createDialog(getActivity());

		}

		@Override
		protected void onPreExecute() {
			// Only the first load from init shows the dialog. dismiss in onPostExecute still runs
			// either way.
			if (iscpd2) {
				cpd.setMessage("加载中 ...");
				cpd.setCanceledOnTouchOutside(false);
				cpd.show();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String usl = "/index.php/info/info/personal_info";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair npname = new BasicNameValuePair("username",
					loginConfig.getUsername());
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			list.add(nptoken);
			list.add(npname);
			String results = MyHttpClient.executeRequest("https://server.example" + usl, list);
			return results;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (cpd != null) {
				cpd.dismiss();
			}
			Log.i(TAG, "oomp:" + result);
			if (result != null) {
				list = new ArrayList<IMMessage>();
				JSONObject jsob;
				try {
					jsob = new JSONObject(result);
					String ame = jsob.getString("result");
					// A "result" value that is an empty string means there are no messages, so the
					// list is cleared and the refresh indicator is stopped.
					if (ame.equals("") || ame == null) {
						lv_msg.setAdapter(null);
						lv_msg.onRefreshComplete();
					} else {
						JSONArray array = jsob.getJSONArray("result");
						int count = array.length();
						for (int i = 0; i < count; i++) {
							IMMessage newMessage = new IMMessage();
							JSONObject obt = array.getJSONObject(i);
							String title = obt.getString("title");
							String content = obt.getString("content");
							String messagetype = obt.getString("messagetype");
							String sendtime = obt.getString("sendtime");
							String id = obt.getString("id");
							newMessage.setroomid(id);
							newMessage.settitle(title);
							newMessage.setTime(sendtime);
							newMessage.setContent(content);
							newMessage.setmessageType(messagetype);
							list.add(newMessage);
						}
						// Page 1 binds a new adapter over the freshly parsed list; any other page
						// only notifies the current adapter.
						if (page == 1) {
							adapter = new UserMsgAdapter(
									getActivity(), list);
							lv_msg.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
						lv_msg.onRefreshComplete();
						// Passes the number of parsed rows to AutoListView.
						lv_msg.setResultSize(list.size());
						view.setVisibility(View.VISIBLE);
						view_delete.setVisibility(View.GONE);
						// Any selection is dropped because the rows have just been rebuilt.
						selectedList.clear();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}

	}

}
