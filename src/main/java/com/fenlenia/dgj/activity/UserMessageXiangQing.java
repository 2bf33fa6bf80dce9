/*
 * Loads one notice by the "id" extra and fills the title, time, publisher and body fields.
 * NoticeTask runs once from onCreate: it shows a loading dialog and posts the id with the token
 * and username. In onPostExecute it first sorts out the marker strings and only then parses JSON;
 * "loginout" logs the user out through kickUser. Nothing comes from a cache, so the fields stay as
 * laid out if the request fails.
 */
package com.fenlenia.dgj.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告详情，按extra "id"从服务器取一条公告
 */
public class UserMessageXiangQing extends ActivitySupport {

	private ImageView im_back;
	private TextView tv_title, tv_time, tv_pusher, tv_content;
	private LoginConfig loginConfig;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usermessge_layout);
		loginConfig = getDGJApplication().getLoginConfig();
		id = getIntent().getStringExtra("id");
		im_back = (ImageView) findViewById(R.id.im_usermsg_back);
		tv_title = (TextView) findViewById(R.id.tv_usermsg_title);
		tv_time = (TextView) findViewById(R.id.tv_usermsg_time);
		tv_pusher = (TextView) findViewById(R.id.tv_usermsg_pusher);
		tv_content = (TextView) findViewById(R.id.tv_usermsg_content);
		im_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
			}
		});
		new NoticeTask().execute();
	}

	class NoticeTask extends AsyncTask<String, Void, String> {
		/**
		 * Per-task dialog, created in onPreExecute and dismissed first thing in onPostExecute, so
		 * it closes on every outcome.
		 */
		private CustomProgressDialog cpd;

		@Override
		protected void onPreExecute() {
			cpd = CustomProgressDialog.createDialog(UserMessageXiangQing.this);
			cpd.setMessage("加载中...");
			cpd.setCanceledOnTouchOutside(false);
			cpd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("id", id));
			list.add(new BasicNameValuePair("token", loginConfig.getApp_token()));
			list.add(new BasicNameValuePair("username", loginConfig.getUsername()));
			return MyHttpClient.executeRequest("https://server.example/index.php/info/info/notice_detail", list);
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			// Marker strings are checked before parsing. "loginout" means the session ended, and
			// kickUser runs instead of a toast.
			if ("error".equals(result)) {
				toastError();
				return;
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(R.string.request_outtime));
				return;
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(R.string.socket_exception_error));
				return;
			} else if ("loginout".equals(result)) {
				kickUser();
				return;
			}
			try {
				JSONObject jsonObj = new JSONObject(result);
				// Status 0 carries the notice under "result"; a missing key throws JSONException
				// and ends in the parse-failure toast.
				if (jsonObj.getInt("status") == 0) {
					JSONObject notice = jsonObj.getJSONObject("result");
					tv_title.setText(notice.getString("title"));
					tv_time.setText(notice.getString("sendtime"));
					tv_pusher.setText(notice.getString("pusherman"));
					// The body goes through StringUtil.ToDBC and gets eight leading spaces as a
					// first-line indent.
					tv_content.setText("        " + StringUtil.ToDBC(notice.getString("content")));
				} else {
					showErrorToast(jsonObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(getResources().getString(R.string.xml_parser_failed));
			}
		}
	}
}
