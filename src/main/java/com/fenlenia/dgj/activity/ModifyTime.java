/*
 * Changes the validity date of an order given by the "id" intent extra. A date picker that opens
 * on today writes the chosen date into the label and into accTime. Commit requires a chosen date
 * that TimestampTool.compareTwoDays accepts against today, then runs UpdateTimeTask, which posts
 * id and accTime. A ContacterReceiver for the "outtimenotice" action is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.fenlenia.dgj.activity;

import android.app.DatePickerDialog;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.receiver.ContacterReceiver;
import com.fenlenia.dgj.task.GetSessionTask;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.TimestampTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改委托时间
 */
public class ModifyTime extends ActivitySupport {

	private TextView tv_commit;//提交修改
	private ImageView im_back;//返回

	private TextView tv_time;//选中的委托时间
	private ImageView im_time;//选择委托时间的图标
	private RelativeLayout re_time;//点击选择委托时间
	private DatePickerDialog dpd = null;//选择委托时间的窗口
	/**
	 * An empty string means no date has been picked yet. The commit handler checks for exactly
	 * that.
	 */
	private String accTime = "";//委托时间

	/**
	 * Sent with the new date so the server knows which order to update.
	 */
	private String id;//委托单 id
	
	private CustomProgressDialog cpd;
	private LoginConfig loginConfig;
	private DGJApplication dgjApplication;//引用全局参数
	
	/**
	 * Registered in onCreate and unregistered in onDestroy. Each instance is paired with one
	 * activity lifetime.
	 */
	private ContacterReceiver receiver;//广播接收器 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_time);

		dgjApplication = getDGJApplication();
		dgjApplication.addActivity(this);
		loginConfig = dgjApplication.getLoginConfig();
		
		// 初始化广播
		receiver = new ContacterReceiver(this,loginConfig);
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("outtimenotice");
		// This registration must stay matched with unregisterReceiver in onDestroy, which uses the
		// same receiver reference.
		registerReceiver(receiver, filter);
		
		findView();//查找控件
		init();//初始化数据
	}

	protected void findView() {
		tv_time = (TextView) findViewById(R.id.tv_modi_time);
		im_time = (ImageView) findViewById(R.id.im_time_modify);
		re_time = (RelativeLayout) findViewById(R.id.relativeLayout_time2);
		tv_commit = (TextView) findViewById(R.id.btn_time_commit);
		im_back = (ImageView) findViewById(R.id.btn_time_back);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
    
	@Override
	protected void onResume() {
		super.onResume();
	}
    
	protected void init() {
		id = getIntent().getStringExtra("id");

		// 选择时间
		re_time.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!AndroidTool.isFastDoubleClick()) {
					// 首先获取当前时间
					Date date = new Date();
					// The calendar is set to now only so the picker opens on today's year, month
					// and day.
					Calendar calendar = Calendar.getInstance(Locale.CHINA);
					calendar.setTime(date);
					// 创建选择时间窗口
					dpd = new DatePickerDialog(ModifyTime.this,	new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker arg0, int year, int monthOfYear,int dayOfMonth) {
							// 显示至 文本框
							String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
							tv_time.setText(date);
							accTime = date;
						}
					}, calendar.get(Calendar.YEAR),	calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
					dpd.show();
				}
			}
		});

		// 提交修改
		tv_commit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!AndroidTool.isFastDoubleClick()) {
					String curDate = TimestampTool.getCurrentDate();
					if (validateInternet()) {// 验证网络连接
						// 验证输入
						if ("".equals(accTime)) {
							showToast("请选择授权期限");
						} else if (!TimestampTool.compareTwoDays(curDate, accTime)) {
							// Shown whenever compareTwoDays returns false for today and the chosen
							// date.
							showToast("授权期限选择有误，请选择今天之后的日期");
						} else {
							UpdateTimeTask task = new UpdateTimeTask();
							task.execute();
						}
					}
				}
			}
		});
		
		// 返回
		im_back.setOnClickListener(new OnClickListener() {      
			@Override
			public void onClick(View arg0) {
				ModifyTime.this.finish();		
				// Closes with the push-up animation, also used after a successful update.
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});
	}

	/**
	 * 网络请求
	 *
	 */
	class UpdateTimeTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			cpd = CustomProgressDialog.createDialog(context);
			cpd.setMessage("更改中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair pid = new BasicNameValuePair("id", id);
			// The date string is sent exactly as built in onDateSet.
			NameValuePair ptime = new BasicNameValuePair("time", accTime);
			ps.add(pid);
			ps.add(ptime);
			String url = "regControllerApp.do?updateEffectiveTime";

			return MyHttpClient.executeRequest(
					"https://api.host.example/" + url, ps);
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			// 对返回信息进行处理
			if ("error".equals(result)) {
				// The fixed result strings are handled before JSON parsing. "loginout" ends the
				// session through kickUser.
				toastError();
			} else if ("requestouttime".equals(result)) {//超时
				showToast(getResources().getString(R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(R.string.socket_exception_error));
			} else if ("loginout".equals(result)) {
				kickUser();
			} else {
				// 解析JSON
				try {
					JSONObject jsonObj = new JSONObject(result);
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if (!isSuc) {
						String msg = jsonObj.getString("msg");
						// A "timeout" message starts GetSessionTask. Other failure messages are
						// shown as a short toast.
						if("timeout".equals(msg)){//session过期
							//重新获取session
							GetSessionTask gTask = new GetSessionTask(ModifyTime.this);
							gTask.execute();
						}else{
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						}
					} else {
						// On success the screen only finishes. No result Intent is set, so the
						// caller gets no data back.
						showToast("更改成功");
						ModifyTime.this.finish();
						overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	                }
				} catch (JSONException e) {
					showToast(getResources().getString(R.string.xml_parser_failed));
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}
}
