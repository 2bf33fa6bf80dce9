/*
 * Collects a star rating and comment text for the record whose id comes from the launching Intent,
 * and submits them to the server. findview wires the submit button, which needs non-empty text and
 * a non-zero rating before it starts uerpinglun. That task shows a progress dialog, posts id,
 * level, content and token, and finishes the activity when the response status is 0.
 */
package com.fenlenia.dgj.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
* @ClassName: Userpingjia_activity 
* @Description: 用户评价界面
 */
public class Userpingjia_activity extends Activity {
	private RatingBar rb_userpingxin;
	private TextView tv_userpingluntext;
	private Button btn_tijiao;
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;
	String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.userpinglun);
		id = this.getIntent().getStringExtra("id");
		findview();

	}
   //初始化控件
	private void findview() {
		this.dgjApplication = (DGJApplication) this.getApplication();
		this.loginConfig = dgjApplication.getLoginConfig();
		rb_userpingxin = (RatingBar) findViewById(R.id.rb_usrpinglun);
		tv_userpingluntext = (TextView) findViewById(R.id.et_userettext);
		btn_tijiao = (Button) this.findViewById(R.id.btn_tijiao);
		// 提交评价
		btn_tijiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The float rating is turned into text, so 3.5 stars gives "3.5" and no stars
				// gives "0.0", the value the next check compares against.
				String rating = rb_userpingxin.getRating() + "";
				if (!tv_userpingluntext.getText().toString().equals("")&&tv_userpingluntext.getText().toString()!=null) {
					// A string comparison works here because a zero rating always prints as "0.0".
					if (rating.equals("0.0")) {
						Toast.makeText(Userpingjia_activity.this, "星级不能为默认",
								Toast.LENGTH_SHORT).show();
					} else {
						new uerpinglun().execute("");
					}
				}else {
					Toast.makeText(Userpingjia_activity.this, "评论信息不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

  //返回布局
	public void LayoutOnclick(View v) {
		this.finish();
	}
  
	/**
	 * 
	* @ClassName: uerpinglun 
	* @Description: 评论网络操作
	 */
	class uerpinglun extends AsyncTask<String, Void, String> {
		
		/**
		 * The dialog is built when the task object is created, which happens in the click handler
		 * on the UI thread.
		 */
		private CustomProgressDialog cpd = CustomProgressDialog
				.createDialog(Userpingjia_activity.this);

		public uerpinglun() {
			
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd.setMessage("提交中...");
			cpd.setCanceledOnTouchOutside(false);
			cpd.show();
			
		}


		@Override
		protected String doInBackground(String... params) {
			String url="/index.php/repair/repair/evaluate";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npid = new BasicNameValuePair("id",
					id);
			// The rating and text are read again at send time, using the same float-to-text form
			// as the click handler, so level looks like "4.0".
			NameValuePair nplevel = new BasicNameValuePair("level",
					rb_userpingxin.getRating()+"");
			NameValuePair npcontent = new BasicNameValuePair("content",
					tv_userpingluntext.getText().toString());
			 Log.i("amp", "id:"+id);
			list.add(npid);
			list.add(nplevel);
			list.add(npcontent);
			list.add(nptoken);
			return MyHttpClient.executeRequest("https://server.example" + url,
					list);
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			super.onPostExecute(result);
			try {
				JSONObject ja = new JSONObject(result);
				int code = ja.getInt("status");
				// Any other status dismisses the dialog and leaves the screen open with no
				// message; a parse failure is only logged.
				if (code == 0) {
					Toast.makeText(Userpingjia_activity.this, "评论已提交",
							Toast.LENGTH_SHORT).show();
					finish();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}
}
