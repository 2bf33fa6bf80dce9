/*
 * Lists the rooms the user may grant to a friend and sends one grant per button press. One
 * FriendTask class serves both calls, and its action string becomes the last path segment of the
 * request URL. "rooms" fills the list once at startup; "authorize" grants the room at the list
 * position passed as params[0]. roomids holds the rooms already granted: each successful grant
 * adds to it, and the adapter uses it to disable that row's button. After a grant, the friend
 * receives an Easemob text message carrying action=community.
 */
package com.fenlenia.dgj.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把我的一间房屋授权给好友：extras roomid（已授权的房屋id）、id（好友id）、username（显示的名字）、image
 */
public class UserSouQuan_activity extends ActivitySupport {
	/**
	 * Ids of rooms already granted to this friend, matched by id in getView. It starts from the
	 * "roomid" extra, or empty when the extra is missing.
	 */
	private ArrayList<String> roomids;
	private String userid;
	private LoginConfig loginConfig;
	/**
	 * Filled from the "rooms" reply. Each IMMessage is used only as a holder: setroomid takes the
	 * room id and setapplyName the room name.
	 */
	private List<IMMessage> rooms = new ArrayList<IMMessage>();
	private RoomAdapter adapter = new RoomAdapter();
	/**
	 * One dialog shared by every task on this page, shown in onPreExecute and dismissed in
	 * onPostExecute.
	 */
	private CustomProgressDialog cpd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_souquan_activity);
		loginConfig = ((DGJApplication) getApplication()).getLoginConfig();
		roomids = getIntent().getStringArrayListExtra("roomid");
		if (roomids == null) {
			roomids = new ArrayList<String>();
		}
		userid = getIntent().getStringExtra("id");
		((TextView) findViewById(R.id.tv_souquan_name)).setText("授权给" + getIntent().getStringExtra("username"));
		((ListView) findViewById(R.id.lv_myroom)).setAdapter(adapter);
		cpd = CustomProgressDialog.createDialog(this);
		cpd.setMessage("加载中 ...");
		cpd.setCanceledOnTouchOutside(false);
		// The empty string parameter goes unused by the rooms call.
		new FriendTask("rooms").execute("");
	}

	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
	}

	/** 告诉好友得到了授权 */
	private void notifyFriend(String roomname) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody("【大管家】我把（" + roomname + "）的特权给你了，欢迎常来！"));
		message.setReceipt(userid);
		// The attribute rides along with the text. A failed send is only logged, so the grant
		// itself stays done.
		message.setAttribute("action", "community");
		try {
			EMChatManager.getInstance().sendMessage(message);
		} catch (EaseMobException e) {
			e.printStackTrace();
		}
	}

	/** rooms：我可授权的房屋；authorize：授权一间（params[0]为列表位置） */
	class FriendTask extends AsyncTask<String, Void, String> {
		private String action;
		/**
		 * Set in doInBackground for "authorize" and read again in onPostExecute to find the
		 * granted room.
		 */
		private int position;

		FriendTask(String action) {
			this.action = action;
		}

		@Override
		protected void onPreExecute() {
			cpd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("uid", DGJApplication.getInstance().getUserName()));
			list.add(new BasicNameValuePair("friend_id", userid));
			list.add(new BasicNameValuePair("token", loginConfig.getApp_token()));
			if ("authorize".equals(action)) {
				// params[0] is the row position as text; for example "2" selects rooms.get(2).
				position = Integer.parseInt(params[0]);
				list.add(new BasicNameValuePair("roomid", rooms.get(position).getroomid()));
			}
			// action is appended as the last path segment, so "rooms" and "authorize" reach
			// different endpoints with the same base fields.
			return MyHttpClient.executeRequest("https://server.example/index.php/friends/friends/" + action, list);
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			try {
				// No marker strings are checked here: any reply that is not JSON fails to parse
				// and ends in toastError.
				JSONObject jsob = new JSONObject(result);
				// A non-zero status shows the server message and changes nothing, for either
				// action.
				if (jsob.getInt("status") != 0) {
					showErrorToast(jsob);
				} else if ("rooms".equals(action)) {
					JSONArray array = jsob.getJSONArray("result");
					// Appended to rooms; onCreate starts this call only once.
					for (int i = 0; i < array.length(); i++) {
						IMMessage room = new IMMessage();
						room.setroomid(array.getJSONObject(i).getString("id"));
						room.setapplyName(array.getJSONObject(i).getString("room_name"));
						rooms.add(room);
					}
					findViewById(R.id.tv_noroom).setVisibility(rooms.isEmpty() ? View.VISIBLE : View.GONE);
					adapter.notifyDataSetChanged();
				} else {
					// Recording the id before the refresh makes getView draw this row as granted,
					// with its button disabled.
					roomids.add(rooms.get(position).getroomid());
					adapter.notifyDataSetChanged();
					notifyFriend(rooms.get(position).getapplyName());
					showToast("授权成功");
				}
			} catch (JSONException e) {
				toastError();
			}
		}
	}

	class RoomAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return rooms.size();
		}

		@Override
		public Object getItem(int position) {
			return rooms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(UserSouQuan_activity.this).inflate(R.layout.row_souquan_room, null);
			}
			((TextView) convertView.findViewById(R.id.tv_room_name)).setText(rooms.get(position).getapplyName());
			Button btn = (Button) convertView.findViewById(R.id.btn_souquan);
			// Matched by room id, so a room granted earlier (from the extra) and one granted
			// during this visit both show as done and cannot be pressed again.
			boolean granted = roomids.contains(rooms.get(position).getroomid());
			btn.setText(granted ? "已授权" : "授权");
			btn.setEnabled(!granted);
			// A fresh listener is bound on every getView, so a recycled row always sends its
			// current position.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new FriendTask("authorize").execute(String.valueOf(position));
				}
			});
			return convertView;
		}
	}
}
