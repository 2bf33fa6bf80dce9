/*
 * Lets the user edit the remark name shown for another user and save it on the server. onCreate
 * reads the friend id and the current name from the launching Intent, then find wires up the send
 * button, the clear icon and the text watcher. The send handler rejects unchanged or over-length
 * text and starts beizhuxiugai, which posts the remark and, on status 0, calls remarkok to hand
 * the new name back to the caller and close. The nickname field is shared state: it holds the
 * original name until send, then the text being submitted.
 */
package com.fenlenia.dgj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: User_beizhu_activity
 * @Description: 修改用户备注名
 */
public class User_beizhu_activity extends Activity {
	private static final String TAG = "User_beizhu_activity";
	private View view_clear;
	private EditText et_beizhu;
	private TextView tv_send;
	private String nickname;
	private LoginConfig loginConfig;
	private CustomProgressDialog cpd;
	private String userid;
	private DGJApplication dgjApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.userbeizhu_activity);
		this.dgjApplication = (DGJApplication) this.getApplication();
		this.loginConfig = this.dgjApplication.getLoginConfig();
		// userid is sent unchanged as friend_id by the background task.
		userid = this.getIntent().getStringExtra("id");
		nickname = this.getIntent().getStringExtra("nickname");
		find();
	}

	private void find() {
		view_clear = this.findViewById(R.id.search_clear);
		et_beizhu = (EditText) this.findViewById(R.id.et_userbeizhu);
		tv_send = (TextView) this.findViewById(R.id.tv_send);
		// The clear icon starts hidden and is shown only when a non-empty name was passed in,
		// matching the rule the text watcher applies later.
		view_clear.setVisibility(View.GONE);
		if (nickname != null && !nickname.equals("")) {
			et_beizhu.setText(nickname);
			view_clear.setVisibility(View.VISIBLE);
		}
		// 发送备注
		tv_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps that AndroidTool.isFastDoubleClick reports as repeats are ignored, so one
				// burst of taps starts at most one request.
				if (!AndroidTool.isFastDoubleClick()) {
					View views = User_beizhu_activity.this
							.getWindow().peekDecorView();
					// peekDecorView returns null while the window has no decor view yet, so the
					// keyboard is hidden only when a window token exists.
					if (views != null) {
						InputMethodManager inputmanger = (InputMethodManager) User_beizhu_activity.this
								.getSystemService(Activity.INPUT_METHOD_SERVICE);
						inputmanger.hideSoftInputFromWindow(
								views.getWindowToken(), 0);
					}
					// If no nickname extra was passed, nickname is null and equals is false, so
					// any text, even empty, goes on to the length check.
					if (et_beizhu.getText().toString().equals(nickname)) {
						Toast.makeText(User_beizhu_activity.this, "您没有做任何更改",
								Toast.LENGTH_SHORT).show();
					} else {
						// nickname is overwritten here because doInBackground and remarkok read
						// this field rather than the edit text.
						nickname = et_beizhu.getText().toString();
						// length counts UTF-16 chars, so 10 characters are accepted and 11 are
						// rejected.
						if (nickname.length() > 10) {
							Toast.makeText(User_beizhu_activity.this,
									"备注太长了记不住！", Toast.LENGTH_SHORT).show();
						} else {
							// The string argument is ignored by doInBackground.
							new beizhuxiugai().execute("");
						}
					}
				}
			}

		});
		// 清空备注
		view_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				et_beizhu.setText("");
				view_clear.setVisibility(View.GONE);

			}
		});
		// 监听输入框
		et_beizhu.addTextChangedListener(new TextWatcher() {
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
				if (!et_beizhu.getText().toString().equals("")
						&& et_beizhu.getText().toString() != null) {
					view_clear.setVisibility(View.VISIBLE);
				} else {
					view_clear.setVisibility(View.GONE);
				}

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 
	 * @ClassName: beizhuxiugai
	 * @Description: 更新备注
	 */
	class beizhuxiugai extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is kept in the activity field cpd so onPostExecute can dismiss it.
			cpd = CustomProgressDialog.createDialog(User_beizhu_activity.this);
			cpd.setMessage("修改中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {

			String url = "/index.php/friends/friends/remark";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair vptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair vpusername = new BasicNameValuePair("uid",
					DGJApplication.getInstance().getUserName());
			NameValuePair vpfriend_id = new BasicNameValuePair("friend_id",
					userid);
			NameValuePair vpremark = new BasicNameValuePair("remark", nickname);
			list.add(vpremark);
			list.add(vpfriend_id);
			list.add(vpusername);
			list.add(vptoken);
			// The four pairs are posted to the remark endpoint, and the returned string goes
			// straight to onPostExecute on the UI thread.
			String res = MyHttpClient.executeRequest("https://server.example"
					+ url, list);
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			cpd.dismiss();
			Log.e(TAG, "beizhu:" + result);
			// A null or empty response, a non-zero status or unparsable JSON all leave the screen
			// open with no message; only status 0 calls remarkok.
			if (result != null && !result.equals("")) {
				try {
					JSONObject ja = new JSONObject(result);
					int code = ja.getInt("status");
					if (code == 0) {
						remarkok();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 
	 * @Description: 返回备注名称,并作出提示
	 */
	private void remarkok() {
		Toast.makeText(this, "修改备注完成", Toast.LENGTH_SHORT).show();
		// Reusing the launching Intent as the result returns the caller's own extras, with
		// nickname replaced by the saved name.
		Intent intent = getIntent();
		intent.putExtra("nickname", nickname);
		// The new name is also stored through DGJApplication.setRemark, so it can be read there
		// without the result Intent.
		DGJApplication.setRemark(nickname);
		setResult(RESULT_OK, intent);
		this.finish();
		overridePendingTransition(R.anim.slide_in_from_left,
				R.anim.slide_out_to_right);
	}

	/**
	 * 返回键
	 */
	public void back(View v) {

		this.finish();
		overridePendingTransition(R.anim.from_left_to_right_in,
				R.anim.from_left_to_right_out);
	}

	/**
	 * 监听手机的返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			overridePendingTransition(R.anim.from_left_to_right_in,
					R.anim.from_left_to_right_out);
			// The activity finishes with its own slide animation, and the key is then reported as
			// not handled.
			result = false;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
}
