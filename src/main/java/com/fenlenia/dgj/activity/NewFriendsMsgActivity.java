/*
 * A screen for friend requests and user search. On start it loads the stored invite messages,
 * sorts them and shows them in the main list, and it clears the unread count on the
 * "item_new_friends" contact. Typing in the search box shows a search button; a search of two or
 * more characters runs the shousuohaoyou task, which posts the keyword to the server and fills
 * lv_user through usersousuoadapter. Each result row either starts adding a contact (adduser, then
 * dialog, then addContact), opens an SMS invitation (sendInviteSms), or shows that the user is
 * already a friend.
 */
package com.fenlenia.dgj.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMContactManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenlenia.dgj.adapter.NewFriendsMsgAdapter;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.ui.CircleImageView;
import com.fenlenia.dgj.ui.User_huanxin;
import com.fenlenia.dgj.util.InviteMessage;
import com.fenlenia.dgj.util.InviteMessgeDao;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新的朋友
 *
 */
@SuppressLint("NewApi")
public class NewFriendsMsgActivity extends BaseActivity {

	public static final String TAG = "NewFriendsMsgActivity";
	private static Boolean isExit = false;
	private ListView listView;
	private NewFriendsMsgAdapter adapter;
	private ImageView avatar;
	private Button searchBtn;
	private TextView nameText;
	private List<IMMessage> list;
	private DGJApplication dgjApplication = null;
	private LoginConfig loginConfig;
	private TextView mTextView;
	private View view_add;
	private View view_adduser;
	private EditText editText;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ListView lv_user;
	private InputMethodManager inputMethodManager;
	private View view_tongyi;
	private ProgressDialog progressDialog;
	private String toAddUsername;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friends_msg);
		listView = (ListView) findViewById(R.id.list);
		view_tongyi = findViewById(R.id.ll_tongyi_add);
		intview();
	}

	/**
	 * The pattern accepts exactly 11 digits that start with 13 and any digit, with 15 and any
	 * digit except 4, or with 18 and 0 or 5–9. For example "13812345678" matches, while
	 * "15412345678" and "17012345678" do not.
	 */
	public static boolean isMobileNO(String mobiles) {
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	private void intview() {
		InviteMessgeDao dao = new InviteMessgeDao(this);
        // The list comes from the local invite DAO and is sorted with MessageComparator before it
        // is handed to the adapter.
        List<InviteMessage> msgs = dao.getMessagesList();
        Collections.sort(msgs, new MessageComparator());
		adapter = new NewFriendsMsgAdapter(this, 1, msgs);
		listView.setAdapter(adapter);
		try {
			// Clears the unread badge on the pseudo-contact keyed "item_new_friends" when it
			// exists in the application's contact list. Any failure is only logged, so the screen
			// still opens.
			if (DGJApplication.getInstance() != null
					&& DGJApplication.getInstance().getContactList() != null) {
				if (DGJApplication.getInstance().getContactList()
						.get("item_new_friends") != null) {
					User_huanxin user = (User_huanxin) DGJApplication.getInstance()
							.getContactList()
							.get("item_new_friends");
					user.setUnreadMsgCount(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		view_add = findViewById(R.id.ll_lianxirenliebiao_add);
		mTextView = (TextView) findViewById(R.id.add_list_friends);
		view_adduser = findViewById(R.id.tv_usersousuo);
		editText = (EditText) findViewById(R.id.edit_note);
		dgjApplication = (DGJApplication) getApplication();
		loginConfig = dgjApplication.getLoginConfig();
		getResources().getString(R.string.add_friend);

		lv_user = (ListView) findViewById(R.id.lv_user_haoyou);
		view_adduser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The search needs at least two characters; a single character only shows a toast.
				if (editText.getText().toString().length() > 1) {
					wangluoqingqiu();
				} else {
					Toast.makeText(NewFriendsMsgActivity.this, "最少2个字符",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty box hides the search results and the search button and brings back
				// view_tongyi, which returns the screen to its starting state.
				if (editText.getText().toString().length() > 0) {
					view_adduser.setVisibility(View.VISIBLE);
				} else {
					lv_user.setVisibility(View.GONE);
					view_tongyi.setVisibility(View.VISIBLE);
					view_adduser.setVisibility(View.GONE);
				}
			}
		});

		view_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewonClick();
			}
		});
	}

	/**
	 * Puts BEINVITEED entries first and BEAPPLYED entries last, and orders everything else by the
	 * statuses' own compareTo. For example, with lhs BEAPPLYED and rhs BEINVITEED the first test
	 * fails and the second returns 1, so lhs sorts after rhs.
	 */
	public class MessageComparator implements Comparator<InviteMessage> {

		@Override
		public int compare(InviteMessage lhs, InviteMessage rhs) {
			// Equal statuses return 0 first, so two entries with the same status never reach the
			// -1 or 1 branches.
			if (lhs.getStatus().equals(rhs.getStatus()))
				return 0;
			if (lhs.getStatus().equals(InviteMessage.InviteMesageStatus.BEINVITEED) || rhs.getStatus().equals(InviteMessage.InviteMesageStatus.BEAPPLYED)) 
				return -1;
			else if (lhs.getStatus().equals(InviteMessage.InviteMesageStatus.BEAPPLYED) || rhs.getStatus().equals(InviteMessage.InviteMesageStatus.BEINVITEED))
				return 1;
			return lhs.getStatus().compareTo(rhs.getStatus());

		}

	}

	@Override
	public void back(View view) {
		finish();
		// The keyboard is hidden using the decor view's window token. peekDecorView can return
		// null, which is why it is checked.
		View views = this.getWindow().peekDecorView();
		if (views != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(views.getWindowToken(), 0);
		}
		overridePendingTransition(R.anim.from_left_to_right_in,
				R.anim.from_left_to_right_out);
	}

	/**
	 * Shows a CustomDialog whose text field supplies the request reason. Confirming sends the
	 * request through addContact and closes the dialog; cancelling only closes it.
	 */
	public void dialog(final String uuid, final String nickname) {
		final CustomDialog dialog = new CustomDialog(NewFriendsMsgActivity.this);
		final EditText edit_Text = dialog.getEditText();
		dialog.setOnPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addContact(uuid, edit_Text.getText().toString() + "",
						nickname);
				dialog.dismiss();
			}
		});
		dialog.setOnNegativeListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void viewonClick() {
		try {
			Intent intent = new Intent();
			intent.setClass(NewFriendsMsgActivity.this,
					PhoneContact_activity.class);
			startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 网络请求
	 */
	private void wangluoqingqiu() {

		// Searching for the logged-in user's own username is refused before any request is made.
		// The string passed to execute is ignored by doInBackground.
		if (editText.getText().toString().equals(loginConfig.getUsername())) {
			Toast.makeText(NewFriendsMsgActivity.this, "您不能添加自己为好友",
					Toast.LENGTH_SHORT).show();
		} else {
			new shousuohaoyou().execute("");
		}
	}

	/**
	 * 添加contact
	 */

	public void addContact(final String userid, final String reason,
			String nickname) {

		// The progress dialog cannot be dismissed by touching outside it. It stays up until the
		// background thread reports back on the UI thread.
		progressDialog = new ProgressDialog(NewFriendsMsgActivity.this);
		String sendingText = getResources().getString(
				R.string.Is_sending_a_request);
		progressDialog.setMessage(sendingText);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {

				try {
					// A null or empty reason is replaced with a fixed default invitation text
					// before the request is sent.
					if (reason == null || reason.equals("")) {
						EMContactManager.getInstance().addContact(userid,
								"邀请你为好友");
					} else {
						EMContactManager.getInstance().addContact(userid,
								reason);
					}
					// addContact blocks, so it runs on a plain thread. The dialog and the toast
					// must be handled on the UI thread, which is why runOnUiThread is used.
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							String sentText = getResources().getString(
									R.string.send_successful);
							Toast.makeText(getApplicationContext(), sentText,
									Toast.LENGTH_LONG).show();
						}
					});
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							String failedText = getResources().getString(
									R.string.Request_add_buddy_failure);
							// The failure toast appends the exception's message to the localized
							// failure text.
							Toast.makeText(
									getApplicationContext(),
									failedText + e.getMessage(), Toast.LENGTH_LONG)
									.show();
						}
					});
				}
			}
		}).start();
	}

	private void sendInviteSms(final String phone) {

		// ACTION_SENDTO with an "smsto:" URI opens an SMS composer addressed to the number with
		// the body filled in. The user still has to send it.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
				+ phone));

		intent.putExtra("sms_body",
				"我住的小区开通大管家啦，小伙伴们立即下载APP加入大管家的队伍吧~，下载地址：http://download.example/app");
		startActivity(intent);

	}

	private void adduser(String user, String nick) {
		ToastUtils.Log_e(TAG, user + "   ,       " + nick);
		// This check compares against the application's user name, while wangluoqingqiu compares
		// against loginConfig. Adding oneself opens the AlertDialog activity with the
		// not_add_myself message instead of the reason dialog.
		if (DGJApplication.getInstance().getUserName().equals(user)) {
			String str = getString(R.string.not_add_myself);
			startActivity(new Intent(NewFriendsMsgActivity.this,
					AlertDialog.class)
					.putExtra("msg", str));
		} else {
			dialog(user, nick);
		}
	}

	/**
	 * Runs the user search in the background. onPreExecute shows a modal progress dialog,
	 * doInBackground returns the raw response, and onPostExecute parses it into the activity's
	 * list field and binds lv_user.
	 */
	class shousuohaoyou extends AsyncTask<String, Void, String> {
		private CustomProgressDialog cpd = CustomProgressDialog
				.createDialog(NewFriendsMsgActivity.this);

		public shousuohaoyou() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd.setMessage("加载中 ...");
			cpd.setCanceledOnTouchOutside(false);
			cpd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "/index.php/friends/friends/search";

			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npkeyword = new BasicNameValuePair("keyword",
					editText.getText().toString().trim());
			NameValuePair npusername = new BasicNameValuePair("username",
					loginConfig.getUsername());
			list.add(npusername);
			list.add(npkeyword);
			list.add(nptoken);

			// The form fields username, keyword and token are posted to the search path.
			// MyHttpClient returns the response body as a String, which becomes onPostExecute's
			// argument.
			return MyHttpClient.executeRequest("https://api.example" + url, list);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i("amp", result);
			cpd.dismiss();
			super.onPostExecute(result);
			// A null or empty response leaves the result list unchanged; the progress dialog is
			// already dismissed.
			if (result == null || result.equals("")) {

			} else {
				try {
					JSONObject jsob = new JSONObject(result);
					list = new ArrayList<IMMessage>();
					// An empty "result" means no users were found. If the keyword is a mobile
					// number, one synthetic row with applyNum "2" is added so that the number can
					// be invited by SMS; otherwise a "not found" toast is shown.
					if (jsob.getString("result") == null
							|| jsob.getString("result").equals("")) {
						if (isMobileNO(editText.getText().toString())) {

							IMMessage msg = new IMMessage();
							msg.setapplyNum(2 + "");
							msg.setusername(editText.getText().toString());
							list.add(msg);

							lv_user.setVisibility(View.VISIBLE);
							view_tongyi.setVisibility(View.GONE);
							usersousuoadapter adapter = new usersousuoadapter(
									list);
							lv_user.setAdapter(adapter);
						} else {
							Toast.makeText(NewFriendsMsgActivity.this,
									"没有搜到相关信息", Toast.LENGTH_SHORT).show();
						}
					} else {
						// A non-empty "result" is read as an array of users. The fields are mapped
						// as avatar to applyName, username to cellName, nickname to username,
						// is_friend to applyNum and id to userid.
						JSONArray array = jsob.getJSONArray("result");
						int count = array.length();
						for (int i = 0; i < count; i++) {
							JSONObject obt = array.getJSONObject(i);

							IMMessage msg = new IMMessage();
							msg.setapplyName(obt.getString("avatar"));
							msg.setcellName(obt.getString("username"));
							msg.setusername(obt.getString("nickname"));
							msg.setapplyNum(obt.getString("is_friend"));
							msg.setUserid(obt.getString("id"));
							list.add(msg);
						}

						lv_user.setVisibility(View.VISIBLE);
						view_tongyi.setVisibility(View.GONE);
						usersousuoadapter adapter = new usersousuoadapter(list);
						lv_user.setAdapter(adapter);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * getView reads the activity's list field rather than list_user; onPostExecute assigns both to
	 * the same list before the adapter is set.
	 */
	class usersousuoadapter extends BaseAdapter {

		List<IMMessage> list_user;

		public usersousuoadapter(List<IMMessage> list) {
			this.list_user = list;
		}

		@Override
		public int getCount() {
			return list_user == null ? 0 : list_user.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled through the ViewHolder stored in the view's tag, so findViewById
			// runs only when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(NewFriendsMsgActivity.this)
						.inflate(R.layout.haoyousousuoliebiao, null);

				holder.tv_username = (TextView) convertView
						.findViewById(R.id.tv_username);
				holder.iv_image = (CircleImageView) convertView
						.findViewById(R.id.iv_imageavatar);
				holder.tv_adduser = (TextView) convertView
						.findViewById(R.id.tv_adduser);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A missing or empty avatar URL shows the default head drawable; otherwise ImageLoader
			// loads the image into the circle view.
			if (list.get(position).getapplyName() == null
					|| list.get(position).getapplyName().equals("")) {
				holder.iv_image.setImageResource(R.drawable.icon_head);
			} else {
				imageLoader.displayImage(list.get(position).getapplyName(),
						holder.iv_image);
			}
			// applyNum drives the row's button. "0" shows an add action that calls adduser with
			// the user's id and nickname; "2" shows an invite action that sends an SMS to the
			// stored number; any other value is shown greyed as already a friend, with no
			// background.
			if (list.get(position).getapplyNum().equals("0")) {
				holder.tv_adduser.setText("添加");
				holder.tv_adduser.setTextColor(getResources().getColor(
						R.color.white));
				holder.tv_adduser.setBackground(getResources().getDrawable(
						R.drawable.btn_nor));
				holder.tv_adduser.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adduser(list.get(position).getUserid(), list.get(
								position).getusername());
					}
				});
			} else if (list.get(position).getapplyNum().equals("2")) {
				holder.tv_adduser.setText("邀请");
				holder.tv_adduser.setTextColor(getResources().getColor(
						R.color.white));
				holder.tv_adduser.setBackground(getResources().getDrawable(
						R.drawable.btn_nor));
				holder.tv_adduser.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendInviteSms(list.get(position).getusername());
					}
				});
				Log.i("amp", "phone:" + list.get(position).getusername());
			} else {
				holder.tv_adduser.setText("已是好友");
				holder.tv_adduser.setTextColor(getResources().getColor(
						R.color.huise));
				holder.tv_adduser.setBackgroundDrawable(null);
			}

			// The label is username, which holds the nickname for server results and the typed
			// phone number for the SMS-invite row.
			holder.tv_username.setText(list.get(position).getusername());
			return convertView;
		}

		private class ViewHolder {
			TextView tv_username;
			CircleImageView iv_image;
			TextView tv_adduser;
		}
	}
}
