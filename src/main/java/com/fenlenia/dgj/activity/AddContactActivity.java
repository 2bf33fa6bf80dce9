/*
 * Lets the user search for other users by keyword and send them friend requests. Typing in the
 * note field shows or hides the search trigger, and tapping it runs the shousuohaoyou task. That
 * task posts the token, keyword and username, then turns the JSON "result" array into IMMessage
 * rows for usersousuoadapter. A row's add button calls adduser, which rules out self and existing
 * contacts before addContact sends the request on a worker thread. IMMessage fields are reused
 * here: applyName holds the avatar URL, cellName the username, username the nickname, and userid
 * the id.
 */
package com.fenlenia.dgj.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import com.fenlenia.dgj.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加好友页面
 * 
 */
public class AddContactActivity extends BaseActivity {
	private EditText editText;
	private TextView mTextView;
	private TextView nameText;
	  private FinalBitmap fb;
	private Button searchBtn;
	private ImageView avatar;
	private InputMethodManager inputMethodManager;
	private String toAddUsername;
     /**
      * The search trigger, shown only while the note field holds text.
      */
     View view_adduser;
	/**
	 * Shared by addContact and the two runnables it posts back, so each call replaces the dialog
	 * that those runnables later dismiss.
	 */
	private ProgressDialog progressDialog;
    private DGJApplication dgjApplication=null;
	private LoginConfig loginConfig;
	private static Boolean isExit = false;
	ListView lv_user;
	/**
	 * Replaced with a fresh list on every successful parse in onPostExecute.
	 */
	private List<IMMessage> list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact);
		mTextView = (TextView) findViewById(R.id.add_list_friends);
		view_adduser=findViewById(R.id.tv_usersousuo);
		
		fb = FinalBitmap.create(this);
		editText = (EditText) findViewById(R.id.edit_note);
		dgjApplication=(DGJApplication) getApplication();
		loginConfig=dgjApplication.getLoginConfig();
		String strAdd = getResources().getString(R.string.add_friend);
		lv_user=(ListView)findViewById(R.id.lv_user_haoyou);
		mTextView.setText(strAdd);
		// Each tap starts a new search request using the note field's current text.
		view_adduser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wangluoqingqiu();
			}
		});
		
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    editText.addTextChangedListener(new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			
		}
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {

		}
		
		// Checks the untrimmed text. For example, typing "a" shows the trigger and clearing the
		// field hides it, but "  " also shows it even though the keyword sent is trimmed to empty.
		public void afterTextChanged(Editable s) {
			if(editText.getText().toString().length()>0){
				view_adduser.setVisibility(View.VISIBLE);
			}else{
				view_adduser.setVisibility(View.GONE);
			}
		}
	});
		
	}
	/*
	 * 网络请求
	 */
	private void wangluoqingqiu(){
		// The "" argument is ignored because doInBackground reads the note field itself. A new
		// task is built per tap because an AsyncTask instance can execute only once.
		new shousuohaoyou().execute("");
		
	}
	
	/**
	 * 发送添加好友请求
	 */
	public void addContact(final String userid,final String reason) {
		// The dialog is shown before the worker starts, and exactly one of the success or failure
		// runnables dismisses it.
		progressDialog = new ProgressDialog(this);
		String sendingText = getResources().getString(R.string.Is_sending_a_request);
		progressDialog.setMessage(sendingText);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// The EMContactManager call runs off the UI thread, so every dialog and toast update is
		// posted back with runOnUiThread.
		new Thread(new Runnable() {
			public void run() {

				try {
					EMContactManager.getInstance().addContact(userid,reason);
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							String sentText = getResources().getString(R.string.send_successful);
							Toast.makeText(getApplicationContext(), sentText, Toast.LENGTH_LONG).show();
						}
					});
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							String failedText = getResources().getString(R.string.Request_add_buddy_failure);
							// The failure toast appends the exception message to the localized
							// text.
							Toast.makeText(getApplicationContext(), failedText + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 添加contact
	 */

	private void adduser(String usrename,String userid,String avatar,String likename) {
		// The row's id is compared with the current user's name. A match opens the AlertDialog
		// activity with the message in the "msg" extra and sends nothing.
		if (DGJApplication.getInstance().getUserName().equals(userid)) {
			String selfText = getString(R.string.not_add_myself);
			startActivity(new Intent(this, AlertDialog.class).putExtra("msg", selfText));
			return;
		}

		// The contact list is keyed by user id. The blacklist is checked only for users already in
		// it, giving a separate message for blocked friends.
		if (DGJApplication.getInstance().getContactList().containsKey(userid)) {
			// 提示已在好友列表中(在黑名单列表里)，无需添加
			if (EMContactManager.getInstance().getBlackListUsernames().contains(userid)) {
				startActivity(new Intent(this, AlertDialog.class).putExtra("msg", "此用户已是你好友(被拉黑状态)，从黑名单列表中移出即可"));
				return;
			}
			String friendText = getString(R.string.This_user_is_already_your_friend);
			startActivity(new Intent(this, AlertDialog.class).putExtra("msg", friendText));
			return;
		}
		
		// 请求附言中带上自己的昵称和头像
		String messge="{nickname:"+dgjApplication.getUsernick()+",avatar:"+loginConfig.getUseravatar()+"}";
		    // The reason is a hand-built string with unquoted values. For example, nick Tom and
		    // avatar a.png give {nickname:Tom,avatar:a.png}.
		    addContact(userid,messge);
		
	
	}

	@Override
	public void back(View v) {
		finish();
	}
	class shousuohaoyou extends AsyncTask<String, Void, String> {

		/**
		 * Created with the task, so each search has its own loading dialog.
		 */
		private CustomProgressDialog cpd = CustomProgressDialog.createDialog(AddContactActivity.this);

		public shousuohaoyou() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd.setMessage("加载中 ...");
			cpd.setCanceledOnTouchOutside(false);// 设置点击屏幕不消失
			cpd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "/index.php/friends/friends/search";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
		
			NameValuePair nptoken = new BasicNameValuePair("token", loginConfig.getApp_token());
			NameValuePair npkeyword = new BasicNameValuePair("keyword",editText.getText().toString().trim());
	
			NameValuePair npusername = new BasicNameValuePair("username", loginConfig.getUsername());
		
			list.add(npusername);
			list.add(npkeyword);
			list.add(nptoken);
			
			// Posts username, keyword and token, in that order, to the search path and returns the
			// raw response text.
			return  MyHttpClient.executeRequest("https://server.example" + url, list);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i("amp", result);
			cpd.dismiss();
			super.onPostExecute(result);
			// A null or empty response skips parsing, leaving the current list view unchanged; the
			// dialog was already dismissed above.
			if (result != null && !result.equals("")) {
				JSONObject jsob;

				try {
					jsob = new JSONObject(result);

					// This replaces the activity's list field on every successful parse; the adapter
					// rows read the adapter's own list, so a failed parse leaves them intact.
					list = new ArrayList<IMMessage>();
				
					// "result" is "" when nobody is found: the list stays empty
					JSONArray array = jsob.optJSONArray("result");
				
					// optJSONArray returns null when "result" is missing or not an array, so count
					// becomes 0 and the new empty adapter clears the earlier rows.
					int count = array == null ? 0 : array.length();
					for (int i = 0; i < count; i++) {
						
						// getJSONObject and getString throw JSONException on a missing key, which
						// abandons the whole parse before any adapter is set.
						JSONObject obt = array.getJSONObject(i);
						IMMessage msg = new IMMessage();
						msg.setapplyName(obt.getString("avatar"));
						msg.setcellName(obt.getString("username"));
						msg.setusername(obt.getString("nickname"));
						msg.setUserid(obt.getString("id"));
						list.add(msg);

								}
					
					// A new adapter over the new list is set on every successful parse rather than
					// updating the old one.
					usersousuoadapter adapter = new usersousuoadapter(list);
					lv_user.setAdapter(adapter);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	class usersousuoadapter extends BaseAdapter {

		List<IMMessage> list_user;

		public usersousuoadapter(List<IMMessage> list) {
			this.list_user = list;
		}

		private class ViewHolder {
			TextView tv_username, tv_adduser;
			ImageView iv_image;
			
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return list_user == null ? 0 : list_user.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, and getItemId always returns 0, so neither identifies a
			// user.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new view stores its ViewHolder as the tag, and a reused view
			// gets it back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(AddContactActivity.this).inflate(R.layout.haoyousousuoliebiao, null);
				holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
				holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_imageavatar);
				holder.tv_adduser=(TextView)convertView.findViewById(R.id.tv_adduser);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A non-empty avatar URL is loaded through FinalBitmap; otherwise the default avatar
			// drawable is shown.
			if(!list_user.get(position).getapplyName().equals("")&&list_user.get(position).getapplyName()!=null){
				fb.display(holder.iv_image, list_user.get(position).getapplyName());
			}else{
				holder.iv_image.setImageResource(R.drawable.default_avatar);
			}
			
			holder.tv_username.setText(list_user.get(position).getusername());
			// The listener is rebound on every getView call so a recycled row acts on its current
			// position.
			holder.tv_adduser.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String applyname=list_user.get(position).getusername();
					String avatar=list_user.get(position).getapplyName();
					String likename=list_user.get(position).getcellName();
					String userid=list_user.get(position).getUserid();
					// Passes the nickname as the first argument and the server id as userid, which
					// is the value adduser checks and sends.
					adduser(applyname, userid, avatar, likename);
				}
			});
			
			return convertView;
		}
	
	}
	
}
