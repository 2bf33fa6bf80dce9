/*
 * Loads one complaint's detail from the server and fills the header, text, time, status and a
 * picture grid. onCreate reads the "id" extra and the token from the application's LoginConfig,
 * binds the views, then runs toushuxiangqing. That task posts id and token in the background and
 * parses the JSON reply on the UI thread. The parsed picture paths go into list_path, which icongr
 * displays through FinalBitmap; a grid tap passes the whole list and the tapped position to
 * Imageviewhuadong_activity.
 */
package com.fenlenia.dgj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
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
 * 投诉详情：extra "id" 的投诉，显示物业公司、投诉内容、投诉时间、状态和图片
 */
public class Wuyetoushu_xiangqing extends Activity {
	/**
	 * STATES and ICONS are indexed by the server's state code. Index 0 is a placeholder that
	 * onPostExecute never uses, since it accepts only 1 to 4. Example: state 2 shows 处理中 with
	 * icon_processing.
	 */
	private static final String[] STATES = { "", "待处理", "处理中", "已处理", "已完成" };
	private static final int[] ICONS = { 0, R.drawable.icon_treat, R.drawable.icon_processing,
			R.drawable.icon_has_been_processed, R.drawable.icon_completed };
	private String id = "";
	private LoginConfig loginConfig;
	private FinalBitmap fb;
	/**
	 * Filled once in onPostExecute. It is shared by the adapter and by the click handler, which
	 * passes the whole list to the viewer.
	 */
	private ArrayList<String> list_path = new ArrayList<String>();
	private TextView tv_title, tv_time, tv_zhuangtai, tv_content;
	private ImageView iv_zhuangtai;
	private GridView gr_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wuyetousuxiangqing);
		// getStringExtra gives null when no "id" extra was set; the value is sent unchanged.
		id = getIntent().getStringExtra("id");
		loginConfig = ((DGJApplication) getApplication()).getLoginConfig();
		fb = FinalBitmap.create(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_time = (TextView) findViewById(R.id.tv_toushu_time);
		tv_zhuangtai = (TextView) findViewById(R.id.tv_zhuangtai);
		tv_content = (TextView) findViewById(R.id.tv_toushu_content);
		iv_zhuangtai = (ImageView) findViewById(R.id.iv_zhuangtai);
		gr_image = (GridView) findViewById(R.id.gv_imageadd);
		gr_image.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
				Intent intent = new Intent(Wuyetoushu_xiangqing.this, Imageviewhuadong_activity.class);
				// position is the grid index, which equals the index in list_path because the
				// adapter maps them one to one.
				intent.putExtra("code", position);
				intent.putStringArrayListExtra("image", list_path);
				startActivity(intent);
			}
		});
		// The argument is ignored by doInBackground.
		new toushuxiangqing().execute("");
	}

	// 返回键
	public void LayoutOnclick(View v) {
		finish();
	}

	// 获取投诉详情
	class toushuxiangqing extends AsyncTask<String, Void, String> {
		/**
		 * The dialog is built when the task object is constructed, which happens on the UI thread
		 * in onCreate.
		 */
		private CustomProgressDialog cpd = CustomProgressDialog.createDialog(Wuyetoushu_xiangqing.this);

		@Override
		protected void onPreExecute() {
			cpd.setMessage("加载中 ...");
			cpd.setCanceledOnTouchOutside(false);
			cpd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("id", id));
			list.add(new BasicNameValuePair("token", loginConfig.getApp_token()));
			// Runs off the UI thread; the raw response string is handed to onPostExecute.
			return MyHttpClient.executeRequest("https://server.example/index.php/repair/repair/get_detail", list);
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before parsing so the dialog closes even when parsing throws.
			cpd.dismiss();
			try {
				// All fields come from the "result" object. A missing key or a reply that is not
				// JSON throws JSONException, and the remaining views stay unfilled.
				JSONObject obt = new JSONObject(result).getJSONObject("result");
				tv_title.setText(obt.getString("company_name"));
				tv_content.setText(obt.getString("question"));
				tv_time.setText(obt.getString("applytime"));
				// state5 arrives as a string. A non-numeric value throws NumberFormatException,
				// caught below, so the status and the pictures are not set.
				int state = Integer.parseInt(obt.getString("state5"));
				// Codes outside 1 to 4 leave the status text and icon as the layout defines them.
				if (state > 0 && state < STATES.length) {
					tv_zhuangtai.setText(STATES[state]);
					iv_zhuangtai.setImageResource(ICONS[state]);
				}
				// optJSONArray gives null when pics_path is absent or not an array. The loop
				// condition then skips it and the grid stays empty.
				JSONArray pics = obt.optJSONArray("pics_path");
				for (int i = 0; pics != null && i < pics.length(); i++) {
					list_path.add(pics.getJSONObject(i).getString("path"));
				}
				// The adapter is attached only after list_path is complete.
				gr_image.setAdapter(new icongr());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	// 图片的GridView
	class icongr extends BaseAdapter {
		@Override
		public int getCount() {
			return list_path.size();
		}

		@Override
		public Object getItem(int position) {
			return list_path.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; only the image is rebound per position.
			if (convertView == null) {
				convertView = LayoutInflater.from(Wuyetoushu_xiangqing.this).inflate(R.layout.icon_greadview, parent, false);
			}
			fb.display((ImageView) convertView.findViewById(R.id.iv_grimage), list_path.get(position));
			return convertView;
		}
	}
}
