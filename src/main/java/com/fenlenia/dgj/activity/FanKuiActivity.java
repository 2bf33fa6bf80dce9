/*
 * Feedback form that validates the text, posts it with the login token and user id, and reports
 * the server's answer. A click passes three gates in order before FanKuiTask starts: the
 * double-tap filter, the non-empty check, then the network check. Both the back button and the
 * hardware key leave through back(), so the exit always uses the same slide animation.
 */
package com.fenlenia.dgj.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FanKuiActivity extends ActivitySupport {

	private LinearLayout btn_back;
	private EditText et_content;
	private Button btn_commit;
	private String content;
	/**
	 * Created fresh in each task's onPreExecute and dismissed in its onPostExecute.
	 */
	private CustomProgressDialog cpd;
	private LoginConfig loginConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fankui);
		loginConfig = getDGJApplication().getLoginConfig();
		btn_back = (LinearLayout) findViewById(R.id.btn_fankui_back);
		et_content = (EditText) findViewById(R.id.et_fankui);
		btn_commit = (Button) findViewById(R.id.btn_fankui);

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		btn_commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
					// Kept in a field so doInBackground can send it without reading the EditText
					// from the worker thread.
					content = et_content.getText().toString().trim();
					if (StringUtil.empty(content)) {
						showEmpty("反馈内容");
					} else if (validateInternet()) {
						new FanKuiTask().execute();
					}
				}
			}
		});
	}

	private void back() {
		finish();
		// Called right after finish so the closing uses the left-to-right slide instead of the
		// default.
		overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the key so the default finish does not run and back() applies the animation
		// instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class FanKuiTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = CustomProgressDialog.createDialog(FanKuiActivity.this);
			cpd.setMessage("提交中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			ps.add(new BasicNameValuePair("token", loginConfig.getApp_token()));
			ps.add(new BasicNameValuePair("uid", loginConfig.getUserid()));
			ps.add(new BasicNameValuePair("content", content));
			return MyHttpClient.executeRequest("https://api.example/index.php/widgets/feedback", ps);
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			// The strings "error", "requestouttime" and "outtime" are checked before parsing; any
			// other string is treated as a JSON body.
			if ("error".equals(result)) {
				toastError();
				return;
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(R.string.request_outtime));
				return;
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(R.string.socket_exception_error));
				return;
			}
			try {
				JSONObject jsonObj = new JSONObject(result);
				// Status 0 counts as success and closes the page. Any other status shows the
				// server's error through showErrorToast. A body that is not JSON, or has no
				// status, ends in the parse-failure toast.
				if (jsonObj.getInt("status") == 0) {
					showToast("提交成功，感谢您的反馈！");
					back();
				} else {
					showErrorToast(jsonObj);
				}
			} catch (JSONException e) {
				showToast(getResources().getString(R.string.xml_parser_failed));
				e.printStackTrace();
			}
		}
	}
}
