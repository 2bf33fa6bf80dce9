/*
 * Shows one repair request in detail and lets the user rate it. onCreate takes the request id from
 * the launching Intent, and findview binds the views and listeners and then starts the detail
 * download. When the download returns, its handler fills the text fields and picks which sections
 * to show from the "state5" value. It also stores the phone numbers and image paths in fields that
 * the click handlers read later. A second task posts the user's rating and text and closes the
 * screen on success, while an inner adapter loads the image thumbnails through FinalBitmap.
 */
package com.fenlenia.dgj.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.dgj.R;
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

public class BaoXiuXiangQing_activity extends Activity {
	private TextView tv_title;
	private View view_fuwuren;
	private ImageView iv_lianxiren_phone;
	private ImageView iv_wuye_phone;
	private View view_pinglunxianshi;
	private TextView tv_pingluntime;
	private TextView tv_punluntext;
	private ImageView iv_image;
	private View view_zhuiping;
	private TextView tv_zuipingtime;
	private TextView tv_zuipingtext;
	private TextView tv_wuye;
	private TextView tv_yuyuetime;
	private TextView tv_shenqingtime;
	private View view_pinglun;
	private View view_wancheng;
	private RatingBar rb_xingxing;
	private RatingBar rb_userpingxin;
	private Button btn_tijiao;
	private GridView gr_image;
	private TextView tv_fuwuren;
	private TextView tv_wanchengtime;
	private TextView tv_wentimiaosu;
	private RatingBar rb_zhuiping;
	/**
	 * Replaced in onCreate by the "id" extra, which is null if the launching Intent carries none;
	 * both network tasks post this value.
	 */
	private String id = "";
	private TextView tv_userpingluntext;
	/**
	 * Stays empty until the detail response supplies "tel", so tapping the contact phone icon
	 * earlier offers to dial an empty number.
	 */
	private String tel = "";
	/**
	 * Filled from the optional "company_phone" key; if the key is absent it stays empty and the
	 * property phone icon stays visible.
	 */
	private String wuye_phone = "";
	private String lianxiren_phone = "";
	/**
	 * Rebuilt as a new ArrayList on every detail response, which is why the grid click handler can
	 * cast it to ArrayList for the Intent extra.
	 */
	List<String> list_path;
	/**
	 * Created in findview before any adapter exists, because the icongr constructor configures it.
	 */
	private FinalBitmap fb;
	private LoginConfig loginConfig;
	private DGJApplication dgjApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wuyebaoxiu_xiangqing_activity);
		// The id must be read before findview, since findview starts the detail request that sends
		// it.
		id = getIntent().getStringExtra("id");
		findview();
	}

	private void findview() {
		fb = FinalBitmap.create(this);
		dgjApplication = (DGJApplication) getApplication();
		// The login config supplies the token that both network tasks send with each request.
		loginConfig = dgjApplication.getLoginConfig();
		tv_title = (TextView) findViewById(R.id.tv_title);
		view_fuwuren = findViewById(R.id.ll_fuwuyeyuan);
		iv_lianxiren_phone = (ImageView) findViewById(R.id.iv_lianxiren_phone);
		iv_wuye_phone = (ImageView) findViewById(R.id.iv_wuye_phone);
		tv_wuye = (TextView) findViewById(R.id.textView1);
		tv_yuyuetime = (TextView) findViewById(R.id.textView2);
		tv_shenqingtime = (TextView) findViewById(R.id.textView3);
		tv_punluntext = (TextView) findViewById(R.id.tv_content_pinglun);
		tv_fuwuren = (TextView) findViewById(R.id.textView4);
		rb_zhuiping = (RatingBar) findViewById(R.id.zhuiping_rb);
		tv_userpingluntext = (TextView) findViewById(R.id.et_userettext);
		tv_wanchengtime = (TextView) findViewById(R.id.textView5);
		tv_wentimiaosu = (TextView) findViewById(R.id.textView6);
		tv_pingluntime = (TextView) findViewById(R.id.tv_pinglun_time);
		gr_image = (GridView) findViewById(R.id.gv_imageadd);
		iv_image = (ImageView) findViewById(R.id.iv_zhuangtai);
		// The status icon stays hidden until the response picks an image for it.
		iv_image.setVisibility(View.GONE);
		view_pinglunxianshi = findViewById(R.id.userpinglun_layout);
		view_zhuiping = findViewById(R.id.userzhuiping_layout);
		tv_zuipingtime = (TextView) findViewById(R.id.tv_tuipingtime);
		tv_zuipingtext = (TextView) findViewById(R.id.tv_content_zhuiping);
		gr_image.setVisibility(View.VISIBLE);
		rb_xingxing = (RatingBar) findViewById(R.id.page_nuber);
		rb_userpingxin = (RatingBar) findViewById(R.id.rb_usrpinglun);
		view_wancheng = findViewById(R.id.ll_wanchengtime);
		view_pinglun = findViewById(R.id.ll_userpinglunxinxi);
		btn_tijiao = (Button) findViewById(R.id.btn_tijiao);
		gr_image.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(BaoXiuXiangQing_activity.this,
						Imageviewhuadong_activity.class);
				// The tapped position is passed as "code" so the viewer can open at that image,
				// together with the full path list.
				intent.putExtra("code", position);
				intent.putStringArrayListExtra("image",
						(ArrayList<String>) list_path);
				startActivity(intent);
			}
		});
		iv_lianxiren_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog(tel);
			}
		});
		iv_wuye_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog(wuye_phone);
			}
		});
		btn_tijiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A float concatenated with an empty string gives text like "3.0", so zero stars
				// gives "0.0", which the check below rejects as an unrated submission.
				String rating = rb_userpingxin.getRating() + "";
				if (!tv_userpingluntext.getText().toString().equals("")
						&& tv_userpingluntext.getText().toString() != null) {
					if (rating.equals("0.0")) {
						Toast.makeText(BaoXiuXiangQing_activity.this,
								"星级不能为默认", Toast.LENGTH_SHORT).show();
					} else {
						// The string argument is ignored by the task, which reads the rating bar
						// and text view directly.
						new uerpinglun().execute("");
					}
				} else {
					Toast.makeText(BaoXiuXiangQing_activity.this, "评论信息不能为空",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		/*
		 * 网络获取 物业报修的详情页面
		 */
		new userbaoxiuxiangqing().execute("");
	}

	/**
	 * Despite its name, the parameter is the phone number to dial. The view labelled queding is
	 * given the text "否" and only dismisses the dialog, while quxiao is given "是" and places the
	 * call.
	 */
	protected void dialog(final String id) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.user_tishi, null);
		TextView tv_title = (TextView) layout
				.findViewById(R.id.tv_usersanchu_haoyou);
		TextView tv_queding = (TextView) layout
				.findViewById(R.id.tv_dleate_queding);
		TextView tv_quxiao = (TextView) layout
				.findViewById(R.id.tv_dleate_quxiao);
		tv_title.setText("是否立即拨打该电话？");
		final Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		// The custom layout is set after show(), because an AlertDialog sets up its own content
		// when first shown and would replace a layout set earlier.
		dialog.getWindow().setContentView(layout);
		tv_queding.setText("否");
		tv_queding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		tv_quxiao.setText("是");
		tv_quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL dials at once, without the dialer confirmation, and needs the
				// CALL_PHONE permission. For example, "12345" becomes the URI "tel:12345".
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ id));
				startActivity(intent);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// 返回键
	public void LayoutOnclick(View v) {
		finish();
	}

	// 获取物业报修详情
	class userbaoxiuxiangqing extends AsyncTask<String, Void, String> {
		/**
		 * The dialog is built in the constructor, which runs on the UI thread when findview
		 * creates the task.
		 */
		private CustomProgressDialog cpd;

		public userbaoxiuxiangqing() {
			cpd = CustomProgressDialog.createDialog(BaoXiuXiangQing_activity.this);
		}

		@Override
		protected void onPreExecute() {
			cpd.setMessage("加载中 ...");
			cpd.setCanceledOnTouchOutside(false);
			cpd.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// The relative path is appended to the service host, and the request id and token are
			// sent as form pairs.
			String url = "/index.php/repair/repair/get_detail";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npid = new BasicNameValuePair("id", id);
			Log.i("amp", "id:" + id);
			list.add(npid);
			list.add(nptoken);
			return MyHttpClient.executeRequest("https://service.example" + url, list);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress dialog is dismissed before parsing, so it closes even when the JSON
			// parse throws.
			cpd.dismiss();
			Log.i("amp", result);
			try {
				JSONObject jsob = new JSONObject(result);
				JSONObject obt = jsob.getJSONObject("result");
				// Handles "state5" as follows: 1 hides the serviceman and finish-time sections; 2
				// shows the comment form; 3 shows existing evaluations; 4 only sets the icon. Any
				// other value leaves the icon hidden.
				String code = obt.getString("state5");
				if (code.equals("1")) {
					iv_image.setImageResource(R.drawable.icon_treat);
					iv_image.setVisibility(View.VISIBLE);
					view_fuwuren.setVisibility(View.GONE);
					view_wancheng.setVisibility(View.GONE);
				} else if (code.equals("2")) {
					iv_image.setImageResource(R.drawable.icon_processing);
					iv_image.setVisibility(View.VISIBLE);
					view_wancheng.setVisibility(View.GONE);
					view_pinglun.setVisibility(View.VISIBLE);
				} else if (code.equals("3")) {
					iv_image.setImageResource(R.drawable.icon_has_been_processed);
					iv_image.setVisibility(View.VISIBLE);
					view_wancheng.setVisibility(View.GONE);
					// With zero evaluations only the form is shown. With one, it is displayed and
					// the form stays visible. With two or more, index 0 fills the first comment,
					// index 1 fills the follow-up, and the form is hidden; entries past index 1
					// are ignored.
					JSONArray array = obt.getJSONArray("evaluate");
					int alength = array.length();
					if (alength == 0) {
						// 还没有评价：显示评价表单
						view_pinglun.setVisibility(View.VISIBLE);
					} else if (alength == 1) {
						JSONObject oob = array.getJSONObject(0);
						view_pinglunxianshi.setVisibility(View.VISIBLE);
						tv_pingluntime.setText(oob.getString("evaluatetime"));
						Log.i("amp", "doble:" + oob.getString("level"));
						tv_punluntext.setText(oob.getString("content"));
						view_pinglun.setVisibility(View.VISIBLE);
						// "level" arrives as a string and is parsed to a float, so "4" shows four
						// stars.
						rb_xingxing.setRating(Float.valueOf(oob
								.getString("level")));
					} else {
						JSONObject oob = array.getJSONObject(0);
						view_pinglunxianshi.setVisibility(View.VISIBLE);
						tv_pingluntime.setText(oob.getString("evaluatetime"));
						Log.i("amp", "doble:" + oob.getString("level"));
						tv_punluntext.setText(oob.getString("content"));
						view_pinglun.setVisibility(View.VISIBLE);
						rb_xingxing.setRating(Float.valueOf(oob
								.getString("level")));
						JSONObject oob2 = array.getJSONObject(1);
						view_zhuiping.setVisibility(View.VISIBLE);
						tv_zuipingtime
								.setText(oob2.getString("evaluatetime"));
						Log.i("amp", "doble:" + oob2.getString("level"));
						tv_zuipingtext.setText(oob2.getString("content"));
						rb_zhuiping.setRating(Float.valueOf(oob2
								.getString("level")));
						view_pinglun.setVisibility(View.GONE);
					}

				} else if (code.equals("4")) {
					iv_image.setImageResource(R.drawable.icon_completed);
					iv_image.setVisibility(View.VISIBLE);
				}
				// These fields are filled for every state. A missing key throws JSONException,
				// which skips the rest of this block, including the image grid adapter.
				String room = obt.getString("room_name");
				tv_title.setText(room);
				String shenqing = obt.getString("applytime");
				tv_shenqingtime.setText(shenqing);
				String wenti = obt.getString("question");
				tv_wentimiaosu.setText(wenti);
				String wuye = obt.getString("company_name");
				tv_wuye.setText(wuye);
				String yuyuetime = obt.getString("appointmenttime");
				String yuyueduan = obt.getString("quantertime");
				tv_yuyuetime.setText(yuyuetime + " " + yuyueduan);
				String fuwu = obt.getString("serviceman");
				// Stored so the contact phone icon's dialog dials the serviceman's number.
				tel = obt.getString("tel");
				tv_fuwuren.setText(fuwu + "  " + tel);
				String wancheng = obt.getString("finishtime");
				tv_wanchengtime.setText(wancheng);
				String content = obt.getString("question");
				tv_wentimiaosu.setText(content);
				// If the key is present but its value is empty, the property phone icon is hidden.
				if (obt.has("company_phone")) {
					wuye_phone = obt.getString("company_phone");
					if (wuye_phone.equals("") || wuye_phone == null) {
						iv_wuye_phone.setVisibility(View.GONE);
					}
				}
				list_path = new ArrayList<String>();
				if (obt.has("pics_path")) {
					// The value is first read as text to test for emptiness and then read again as
					// an array of objects, each of which gives one image through its "path" key.
					String pics = obt.getString("pics_path");
					if (!pics.equals("") && pics != null) {
						JSONArray jsary = obt.getJSONArray("pics_path");
						for (int j = 0; j < jsary.length(); j++) {
							JSONObject oetb = jsary.getJSONObject(j);
							String path = oetb.getString("path");
							list_path.add(path);
							Log.i("amp", "tupian:" + path);
						}
					}
				}
				// The adapter is set even for an empty list, which gives a grid with no cells.
				icongr adapter = new icongr(list_path);
				gr_image.setAdapter(adapter);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	// 提交物业报修评价
	class uerpinglun extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = "/index.php/repair/repair/evaluate";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npid = new BasicNameValuePair("id", id);
			// The rating is sent in the same "3.0" form that the submit button validated.
			NameValuePair nplevel = new BasicNameValuePair("level",
					rb_userpingxin.getRating() + "");
			NameValuePair npcontent = new BasicNameValuePair("content",
					tv_userpingluntext.getText().toString());
			Log.i("amp", "id:" + id);
			list.add(npid);
			list.add(nplevel);
			list.add(npcontent);
			list.add(nptoken);
			return MyHttpClient.executeRequest("https://service.example" + url, list);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject jsob = new JSONObject(result);
				// Only status 0 counts as success: it shows a toast and closes the screen. Any
				// other status leaves the screen open without a message.
				int code = jsob.getInt("status");
				if (code == 0) {
					Toast.makeText(BaoXiuXiangQing_activity.this, "评论已提交",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	// 报修图片网格适配器
	class icongr extends BaseAdapter {
		List<String> list;

		public icongr(List<String> list) {
			this.list = list;
			fb.configBitmapLoadThreadSize(3);// 并发三线程加载
			fb.configBitmapMaxHeight(800);// 图片高度
			fb.configBitmapMaxWidth(480);// 图片宽度
		}

		@Override
		public int getCount() {
			// Returns zero cells when the list is null instead of throwing.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Cells are inflated once and then reused through the ViewHolder tag, and FinalBitmap
		 * loads the path for the current position into the reused ImageView.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder hodler;
			if (convertView == null) {
				hodler = new ViewHolder();
				convertView = LayoutInflater.from(
						BaoXiuXiangQing_activity.this).inflate(
						R.layout.icon_greadview, null);
				hodler.iv_image = (ImageView) convertView
						.findViewById(R.id.iv_grimage);
				convertView.setTag(hodler);
			} else {
				hodler = (ViewHolder) convertView.getTag();
			}
			fb.display(hodler.iv_image, list.get(position));
			return convertView;
		}

		/**
		 * Holds the ImageView found when a cell is inflated, so reused cells skip findViewById.
		 */
		private class ViewHolder {
			ImageView iv_image;

		}

	}
}
