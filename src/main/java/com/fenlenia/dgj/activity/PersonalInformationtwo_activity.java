/*
 * Shows another user's profile, looked up by the "username" intent extra, and the rooms that user
 * has been authorized for, and lets the current user revoke each authorization. onCreate shows a
 * shared loading dialog and calls findview, which binds the views and starts huoquusermessge. When
 * that succeeds it fills the profile fields and chains usersouquanxinxi, which fills liststring
 * (room ids) and list (rows for userroommessgeadapter) and closes the dialog. Tapping a row's
 * delete icon records roomname and roomnameid and opens dialog, whose confirm runs Deleteroom; on
 * success Deleteroom removes the row and sends the user a chat text message. The remark comes in
 * through the intent, can come back from User_beizhu_activity in onActivityResult, and is stored
 * with DBhelper.setInfo.
 */
package com.fenlenia.dgj.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenlenia.dgj.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.db.DBhelper;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.ui.CircleImageView;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 个人信息界面
public class PersonalInformationtwo_activity extends ActivitySupport {

	private TextView tv_gerenmessge;// 个人签名
	private LoginConfig loginConfig;
	/**
	 * Request code for the remark screen; onActivityResult does not check it, so any returned
	 * intent carrying data is treated as a remark edit.
	 */
	private final static int REQUEST_CODE_REMARK = 4;
	/**
	 * Server id of the shown user, taken from the hx_user response; it stays null until
	 * huoquusermessge succeeds and is then sent as friend_id by every later request.
	 */
	String userid;
	String usernickname;
	private String sign;
	private TextView tv_nickname;
	/**
	 * Starts as the intent's "remark" extra and is replaced by the remark screen's result; when
	 * non-empty it is used instead of usernickname as the name passed to other screens.
	 */
	private String remark;
	private CircleImageView civ_icon;
	final String TAG = "PersonalInformationtwo_activity";
	/**
	 * Shared loading dialog shown in onCreate; huoquusermessge dismisses it on every failure path,
	 * otherwise usersouquanxinxi dismisses it, so it stays up across both chained requests.
	 */
	private CustomProgressDialog cpd;
	/**
	 * 0 selects the boy icon and 1 the girl icon; any other value leaves the layout's default
	 * image.
	 */
	private int sex;
	private String image;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ListView lv_usersouquan;
	/**
	 * Room rows built in the same loop as liststring, so index i in both refers to the same room;
	 * Deleteroom relies on this through roomnameid.
	 */
	private List<IMMessage> list;
	View view_usersouquan;
	View view_sendmessge;
	private userroommessgeadapter adapter;
	/**
	 * Room ids passed to UserSouQuan_activity; null until usersouquanxinxi has run once.
	 */
	private List<String> liststring;
	/**
	 * Placeholder view shown in place of the list when the user has no authorized rooms.
	 */
	private View view_xianshi;
	private View view_beizhu;
	private ImageView iv_sex;
	private TextView tv_beizhu;
	private String username;
	private DGJApplication dgjApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A restored state flagged with "account_removed" logs out and opens Login, and
		// "isConflict" only opens Login; in both branches no layout is set and no request is
		// started.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("account_removed", false)) {
			DGJApplication.getInstance().logout(null);
			overridePendingTransition(R.anim.silde_up_in, R.anim.silde_up_out);
			startActivity(new Intent(PersonalInformationtwo_activity.this,
					Login.class));

		} else if (savedInstanceState != null
				&& savedInstanceState.getBoolean("isConflict", false)) {
			overridePendingTransition(R.anim.silde_up_in, R.anim.silde_up_out);
			startActivity(new Intent(PersonalInformationtwo_activity.this,
					Login.class));

		} else {
			dgjApplication = (DGJApplication) getApplication();
			loginConfig = dgjApplication.getLoginConfig();
			setContentView(R.layout.personalinformation_activity);
			// The dialog is created and shown before findview starts the first request, so the
			// tasks' dismiss calls always have a dialog to close.
			cpd = CustomProgressDialog
					.createDialog(PersonalInformationtwo_activity.this);
			remark = getIntent().getStringExtra("remark");
			username = getIntent().getStringExtra("username");
			cpd.setMessage("加载中 ...");
			cpd.setCanceledOnTouchOutside(false);
			cpd.show();
			findview();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null intent means the remark screen closed without a result. Otherwise a non-empty
		// "nickname" extra becomes the remark, is shown and is stored under usernickname; an empty
		// or missing one only clears the label.
		if (data != null) {
			remark = data.getStringExtra("nickname");
			if (remark != null && !remark.equals("")) {
				tv_beizhu.setText(remark);
				DBhelper.setInfo(usernickname, remark);
			} else {
				tv_beizhu.setText("");
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	
	}

	/**
	 * Shows the "no rooms" placeholder and hides the list; used when the server returns no rooms
	 * and after the last room is deleted.
	 */
	private void yingchang() {

		view_xianshi.setVisibility(View.VISIBLE);
		lv_usersouquan.setVisibility(View.GONE);
	}

	private void findview() {
		view_xianshi = findViewById(R.id.tv_weisouquan);
		view_beizhu = findViewById(R.id.view_beizhu);
		tv_beizhu = (TextView) findViewById(R.id.tv_beizhu);
		view_usersouquan = findViewById(R.id.btn_usersouquan);
		view_sendmessge = findViewById(R.id.btn_senmessge);// 发送消息
		tv_nickname = (TextView) findViewById(R.id.tv_usernick);
		civ_icon = (CircleImageView) findViewById(R.id.civ_image_icon);
		iv_sex = (ImageView) findViewById(R.id.iv_xingbie);// 性别
		tv_gerenmessge = (TextView) findViewById(R.id.tv_gexinqianming);
		lv_usersouquan = (ListView) findViewById(R.id.lv_listview);
		// Shows the remark from the intent straight away, before the profile response can
		// overwrite or clear it.
		tv_beizhu.setText(remark);

		// Starts the profile request; its string argument is ignored by doInBackground.
		new huoquusermessge().execute("");
		view_beizhu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// isFastDoubleClick screens out a rapid second tap so the remark screen is not
				// opened twice.
				if (!AndroidTool.isFastDoubleClick()) {
					Intent intent = new Intent();
					intent.setClass(PersonalInformationtwo_activity.this,
							User_beizhu_activity.class);
					// userid is still null if this is tapped before the profile request has
					// returned.
					intent.putExtra("id", userid);
					intent.putExtra("nickname", remark);
					startActivityForResult(intent, REQUEST_CODE_REMARK);
					overridePendingTransition(R.anim.from_right_to_left_in,
							R.anim.from_right_to_left_out);
				}
			}
		});
		civ_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				if (!AndroidTool.isFastDoubleClick()) {
					Intent intent = new Intent();
					intent.setClass(PersonalInformationtwo_activity.this,
							Imagefangda_dilage.class);
					intent.putExtra("url", image);
					startActivity(intent);
					overridePendingTransition(R.anim.from_right_to_left_in,
							R.anim.from_right_to_left_out);
				}

			}
		});
		view_sendmessge.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!AndroidTool.isFastDoubleClick()) {

					Intent intent = new Intent();
					intent.setClass(PersonalInformationtwo_activity.this,
							ChatActivity.class);
					// Name for the chat screen: the remark when it is non-empty, else the server
					// nickname; e.g. remark "A" with nickname "B" passes "A".
					if (remark != null && !remark.equals("")) {

						intent.putExtra("userId", remark);
					} else {

						intent.putExtra("userId", usernickname);
					}

					intent.putExtra("id", userid);
					intent.putExtra("image", image);
					startActivity(intent);
					// This screen finishes after starting the chat, so going back from the chat
					// skips it.
					finish();
					overridePendingTransition(R.anim.from_right_to_left_in,
							R.anim.from_right_to_left_out);
				}
			}
		});
		view_usersouquan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!AndroidTool.isFastDoubleClick()) {
					Intent intent = new Intent();
					intent.setClass(PersonalInformationtwo_activity.this,
							UserSouQuan_activity.class);
					// The cast holds because usersouquanxinxi always assigns an ArrayList; before
					// that task runs the extra is null.
					intent.putStringArrayListExtra("roomid",
							(ArrayList<String>) liststring);
					intent.putExtra("id", userid);
					if (remark != null && !remark.equals("")) {

						intent.putExtra("username", remark);
					} else {

						intent.putExtra("username", usernickname);
					}

					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.from_right_to_left_in,
							R.anim.from_right_to_left_out);
				}

			}
		});

	}

	/**
	 * Takes a View so it can serve as a click handler; closes with the left-to-right animation,
	 * the reverse of the one used when opening other screens.
	 */
	public void back(View view) {
		finish();
		overridePendingTransition(R.anim.from_left_to_right_in,
				R.anim.from_left_to_right_out);
	}

	/**
	 * Fetches the shown user's profile by posting the intent username and the app token to the
	 * hx_user path, returning the raw response text to onPostExecute on the main thread.
	 */
	class huoquusermessge extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String user_list = "/index.php/user/user/hx_user";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair vptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair vpusername = new BasicNameValuePair("username", username);
			list.add(vpusername);
			list.add(vptoken);
			String result = MyHttpClient.executeRequest("https://server.example"
					+ user_list, list);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// "requestouttime" and "outtime" are marker strings treated as network timeouts; a
			// null or empty result just closes the dialog without a message.
			if (result != null && !result.equals("")) {
				if (result.equals("requestouttime")) {
					cpd.dismiss();
					Toast.makeText(PersonalInformationtwo_activity.this,
							"亲，你的网速不给力。请重试！", Toast.LENGTH_SHORT).show();
				} else if (result.equals("outtime")) {
					cpd.dismiss();
					Toast.makeText(PersonalInformationtwo_activity.this,
							"亲，你的网速不给力。请重试！", Toast.LENGTH_SHORT).show();
				} else {
					Log.i(TAG, "result:" + result);
					JSONObject json;
					try {
						json = new JSONObject(result);
						// Status 0 means success with the profile in the "result" object; any
						// other status shows the server's "msg" text.
						if (json.getInt("status") == 0) {
							JSONObject obt = json.getJSONObject("result");
							userid = obt.getString("id");
							sign = obt.getString("sign");
							sex = obt.getInt("sex");
							image = obt.getString("avatar");
							usernickname = obt.getString("nickname");
							// The remark is shown and saved only when it is non-null and differs
							// from the nickname; e.g. remark "B" with nickname "B" clears the
							// label instead.
							if (remark != null
									&& !remark.equals(usernickname)) {

								tv_beizhu.setText(remark);
								DBhelper.setInfo(usernickname, remark);

							} else {
								tv_beizhu.setText("");

							}

							tv_nickname.setText(usernickname + "");
							if (sign != null && !sign.equals("")) {
								tv_gerenmessge.setText(sign + "");
							} else {
								tv_gerenmessge.setText("没有个性签名");
							}
							if (sex == 0) {
								iv_sex.setImageResource(R.drawable.icon_boy);

							} else if (sex == 1) {
								iv_sex.setImageResource(R.drawable.icon_girl);
							}

							// The avatar is loaded and made clickable only when a URL exists, so
							// the enlarge screen is only opened with a non-empty url.
							if (image != null && !image.equals("")) {
								imageLoader.displayImage(image, civ_icon);
								civ_icon.setClickable(true);
								civ_icon.setEnabled(true);
							} else {
								civ_icon.setClickable(false);
								civ_icon.setEnabled(false);
							}
							// The room list request is started only here because it needs userid
							// from this response.
							new usersouquanxinxi().execute("");
						} else {
							cpd.dismiss();
							Toast.makeText(PersonalInformationtwo_activity.this,
									json.getString("msg"), Toast.LENGTH_SHORT)
									.show();
						}

					} catch (JSONException e) {
						cpd.dismiss();
						e.printStackTrace();
					}
				}
			} else {

				cpd.dismiss();
			}

		}
	}

	/**
	 * Loads the rooms authorized for the shown user by posting friend_id (userid), uid (the
	 * current user's name) and the token; the response "result" is an array of objects with
	 * room_name, time and id.
	 */
	class usersouquanxinxi extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			String user_list = "/index.php/friends/friends/info";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair vptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());

			NameValuePair vpuid = new BasicNameValuePair("uid",
					DGJApplication.getInstance().getUserName());
			NameValuePair vpfriend_id = new BasicNameValuePair("friend_id", userid);
			Log.i(TAG, userid + "    45448");
			Log.i(TAG, DGJApplication.getInstance().getUserName());
			list.add(vpfriend_id);
			list.add(vpuid);
			list.add(vptoken);
			String result = MyHttpClient.executeRequest("https://server.example"
					+ user_list, list);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed first so the loading dialog closes even when parsing the response throws.
			cpd.dismiss();
			super.onPostExecute(result);
			// A fresh id list on every run keeps it index-aligned with the fresh row list built
			// below.
			liststring = new ArrayList<String>();
			liststring.clear();
			Log.i(TAG, "usermessge:" + result);
			try {
				list = new ArrayList<IMMessage>();
				JSONObject jsob = new JSONObject(result);

				// Comparing the raw text with "[]" detects an empty array before it is parsed as
				// one.
				if (jsob.getString("result").equals("[]")
						|| jsob.getString("result") == null) {

					yingchang();

				} else {
					JSONArray array = jsob.getJSONArray("result");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obt = array.getJSONObject(i);
						IMMessage img = new IMMessage();
						img.setapplyName(obt.getString("room_name"));
						img.setTime(obt.getString("time"));
						// Each room id goes into liststring and into the row's title, which
						// Deleteroom later compares to find the entry to remove.
						liststring.add(obt.getString("id"));
						img.settitle(obt.getString("id"));
						list.add(img);
					}

					if (list == null && list.size() <= 0) {
						view_xianshi.setVisibility(View.VISIBLE);
						lv_usersouquan.setVisibility(View.GONE);
					} else {
						view_xianshi.setVisibility(View.GONE);
						lv_usersouquan.setVisibility(View.VISIBLE);
					}
					// A new adapter is set on every load, so rows never build up across repeated
					// runs.
					adapter = new userroommessgeadapter(list);
					lv_usersouquan.setAdapter(adapter);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Binds each IMMessage to a row showing its name (applyName) and time, with a delete icon that
	 * starts the revoke flow.
	 */
	class userroommessgeadapter extends BaseAdapter {
		List<IMMessage> listMessages;
		LayoutInflater inflater;

		public userroommessgeadapter(List<IMMessage> listmessge) {
			this.listMessages = listmessge;
			inflater = LayoutInflater
					.from(PersonalInformationtwo_activity.this);
		}

		@Override
		public int getCount() {
			// A null list shows as an empty ListView rather than throwing.
			return listMessages == null ? 0 : listMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int arg0) {

			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {

			final ViewHolder holder;
			// Rows are inflated once and reused; the ViewHolder in the tag saves repeated
			// findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.usersouquanmessge,
						null);
				holder.tv_roomname = (TextView) convertView
						.findViewById(R.id.tv_roomname_ampp);
				holder.tv_roomtime = (TextView) convertView
						.findViewById(R.id.tv_roomtime_ampp);
				holder.iv_icon = (ImageView) convertView
						.findViewById(R.id.iv_dlelt_souquan);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_roomtime.setText(listMessages.get(position).getTime());
			holder.tv_roomname.setText(listMessages.get(position)
					.getapplyName());
			// The listener is set again on every bind so it captures the row's current position;
			// roomname and roomnameid are set before the user can press confirm, so Deleteroom
			// reads this row's values.
			holder.iv_icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog(listMessages.get(position).gettitle());
					roomname = listMessages.get(position).getapplyName();
					roomnameid = position;
				}

			});
			return convertView;
		}

		private class ViewHolder {

			TextView tv_roomname;
			TextView tv_roomtime;
			ImageView iv_icon;
		}
	}

	/**
	 * Builds a confirm dialog from the user_tishi layout; the content is put on the window after
	 * show(), and confirm passes the room id to Deleteroom while cancel only closes the dialog.
	 */
	protected void dialog(final String id) {

		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.user_tishi, null);
		TextView tv_queding = (TextView) layout
				.findViewById(R.id.tv_dleate_queding);
		TextView tv_quxiao = (TextView) layout
				.findViewById(R.id.tv_dleate_quxiao);
		final Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		dialog.getWindow().setContentView(layout);

		tv_queding.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new Deleteroom().execute(id);
				dialog.dismiss();

			}
		});
		tv_quxiao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private int roomnameid;
	private String roomname = "";

	/**
	 * Revokes one room authorization; it has its own progress dialog, which shadows the activity's
	 * cpd.
	 */
	class Deleteroom extends AsyncTask<String, Void, String> {
		private CustomProgressDialog cpd;

		public Deleteroom() {
			cpd = CustomProgressDialog
					.createDialog(PersonalInformationtwo_activity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd.setMessage("删除中 ...");
			cpd.setCanceledOnTouchOutside(false);
			cpd.show();
		}

		@Override
		protected String doInBackground(String... params) {

			// params[0] is the room id from dialog; it is sent as roomid with friend_id set to
			// userid.
			String uid = params[0];
			String user_list = "/index.php/friends/friends/delete_authorize";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair vptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair vproomid = new BasicNameValuePair("roomid",
					uid);

			Log.i(TAG, uid + "");
			NameValuePair vpfriend_id = new BasicNameValuePair("friend_id", userid);
			list.add(vpfriend_id);
			list.add(vproomid);
			list.add(vptoken);
			String result = MyHttpClient.executeRequest("https://server.example"
					+ user_list, list);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			cpd.dismiss();
			Log.i(TAG, "shanchu:" + result);

			JSONObject jsob;
			try {
				jsob = new JSONObject(result);
				int code = jsob.getInt("status");
				// On status 0 the matching id is dropped from liststring and the row at roomnameid
				// is dropped from list, then the adapter is told to redraw.
				if (code == 0) {
					for (int i = 0; i < liststring.size(); i++) {
						if (liststring.get(i).equals(list.get(roomnameid)
								.gettitle())) {
							liststring.remove(i);
							list.remove(roomnameid);
						}

					}

					adapter.notifyDataSetChanged();
					if (list.size() == 0 || list == null) {
						yingchang();
					}
					// Tells the shown user through the chat SDK: a text message sent to userid
					// with the sender's nickname and avatar from DBhelper, the sender's username,
					// the shown user's name and avatar, and action "community".
					try {
						EMMessage message = EMMessage
								.createSendMessage(EMMessage.Type.TXT);
						TextMessageBody txtBody = new TextMessageBody("[大管家]"
								+ "有特权的时候不使用，(ಡωಡ) 我已经回收了（"
								+ roomname + "）。");
						// 设置消息body
						message.addBody(txtBody);
						// 设置要发给谁
						message.setReceipt(userid);

						// 设置昵称
						message.setAttribute("nickname",
								DBhelper.getString("usernick") + "");
						Log.i("nickname", DGJApplication.getInstance()
								.getUsernick() + "  nickname");
						message.setAttribute("avatar",
								DBhelper.getString("avatar") + "");
						// 设置用户名
						message.setAttribute("username",
								loginConfig.getUsername());

						Log.i(TAG, loginConfig.getUsername() + "  usernamemessge");
						message.setAttribute("otearName", usernickname);
						message.setAttribute("otearavatar", image + "");

						// 设置社圈
						message.setAttribute("action", "community");
						EMChatManager.getInstance().sendMessage(message);

					} catch (EaseMobException e) {
						// A failed send is only printed, and the "deleted" toast below is still
						// shown.
						e.printStackTrace();
					}

					Toast.makeText(PersonalInformationtwo_activity.this,
							"已删除授权", Toast.LENGTH_SHORT).show();
				} else {
					// A non-zero status passes the whole response to showErrorToast.
					showErrorToast(jsob);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Back finishes with the reverse slide animation. Each volume key adjusts the ring stream
	 * twice, once showing the volume UI and once playing a sound, so one press moves it by two
	 * steps. Returning true consumes every key event.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.from_left_to_right_in,
					R.anim.from_left_to_right_out);
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);

		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);

		}
		return true;

	}

	/**
	 * Fetches the remark for the shown user with the same friend_id, uid and token as the room
	 * request, then writes the returned nickname and remark into the labels.
	 */
	class userIfor extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			String user_list = "/index.php/friends/friends/get_remark";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair vptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());

			NameValuePair vpuid = new BasicNameValuePair("uid",
					DGJApplication.getInstance().getUserName());
			NameValuePair vpfriend_id = new BasicNameValuePair("friend_id", userid);
			list.add(vpfriend_id);
			list.add(vpuid);
			list.add(vptoken);
			String result = MyHttpClient.executeRequest("https://server.example"
					+ user_list, list);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// cpd is null when onCreate took one of the restored-state branches, so it is checked
			// before dismissing.
			if (cpd != null) {
				cpd.dismiss();
			}

			ToastUtils.Log_i("个人信息 ", result);

			JSONObject json;
			try {
				json = new JSONObject(result);
				if (json.getInt("status") == 0) {
					// The labels are updated only when the response has a "result" object.
					if (json.has("result")) {
						tv_nickname.setText(json.getJSONObject("result")
								.getString("nickname"));
						tv_beizhu.setText(json.getJSONObject("result")
								.getString("remark"));

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

}
