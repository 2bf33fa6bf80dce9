/*
 * Collects a star rating and an optional comment for a repair and submits them. onCreate registers
 * an "outtimenotice" receiver, binds four widgets and, in init, wires two buttons: back reopens
 * RepairDetail with the extras this screen was started with, and commit checks the rating, fills
 * the rate, idea and commitTime fields and runs RepairEvaluateTask. The task posts those fields
 * with the repair id and username, then closes the screen on success or reports the failure,
 * starting GetSessionTask when the server answers timeout.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.fenlenia.dgj.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.receiver.ContacterReceiver;
import com.fenlenia.dgj.task.GetSessionTask;
import com.fenlenia.dgj.util.MyHttpClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RepairEvaluate extends ActivitySupport 
{
	//返回按钮
	private ImageView btn_back;
	//提交按钮
	private Button btn_commit;
	//问题描述
	private EditText et_idea;
	//验证上个页面传过来的id
	private String id;
	//房间ID
	private String roomId;
	//验证用户登录信息
	private LoginConfig	loginConfig; 
	//评级
	private RatingBar ra_rate;
	//获得评级信息
	private int rateNum;
	//提交评级信息
	private String rate;
	//提交意见信息
	private String idea;
	//提交验证栏
	private CustomProgressDialog cpd;
	//提交提交时间
	private String commitTime;
	// 全局应用(获得登录信息)
	private DGJApplication dgjApplication;
	//广播接收类
	private ContacterReceiver receiver;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repair_evaluate);
		/* 添加活动列表 并获得用户登陆配置信息 */
		dgjApplication = getDGJApplication();
		dgjApplication.addActivity(this);
		loginConfig = dgjApplication.getLoginConfig();
		// 注册广播接受者
		receiver = new ContacterReceiver(RepairEvaluate.this,loginConfig);
		IntentFilter filter=new IntentFilter();
		filter.addAction("outtimenotice");
		registerReceiver(receiver, filter);		
		findView();
		init();
		
	}
	
	@Override
	protected void onPause() 
	{	
		super.onPause();		
	}
	
	@Override
	public void onDestroy() {

		unregisterReceiver(receiver);
		super.onDestroy();
	}
	@Override
	protected void onResume() 
	{		
		super.onResume();
	}
	protected void findView()
	{
		et_idea = (EditText)findViewById(R.id.repair_idea);
		btn_commit = (Button)findViewById(R.id.btn_evalute_commit);
		btn_back = (ImageView)findViewById(R.id.btn_evaluate_back);
		ra_rate = (RatingBar)findViewById(R.id.ratingBar1);
	}
	protected void init()
	{
		// The id extra comes from RepairDetail and is both posted as repairId and passed back by
		// the back button.
		id = getIntent().getStringExtra("id");
		roomId = loginConfig.getCurrentRoomId();
		//返回按钮
		btn_back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				Bundle b = getIntent().getExtras();			
				// Because RepairDetail finished itself when it opened this screen, going back
				// starts a new RepairDetail with the same extras, including the repairItem map its
				// init needs.
				Intent intent = new Intent(RepairEvaluate.this,RepairDetail.class);
				intent.putExtras(b);
				intent.putExtra("id", id);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});
		//点击评价
		btn_commit.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
			
				if(validateInternet())
				{
					// The rating is truncated to an int, so 3.5 stars becomes 3 and half a star
					// becomes 0, which is treated as no rating.
					rateNum = (int) ra_rate.getRating();
					if(rateNum == 0)
					{
						showToast("请您为服务勾选评级，谢谢");
					}
					else 
					{
						rate = String.valueOf(rateNum);						
						// The comment may be empty; only the rating is required.
						idea = et_idea.getText().toString();
						Date date=new Date();  
			            // The time comes from the device clock in its default time zone, formatted
			            // as yyyy-MM-dd HH:mm:ss.
			            SimpleDateFormat sim=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");         
			            commitTime = sim.format(date);
						// rate, idea and commitTime are set before execute because doInBackground
						// reads these fields on the worker thread.
						RepairEvaluateTask rTask = new RepairEvaluateTask();
						rTask.execute();
					}
				}
				
			}
		});
	}
	
	class RepairEvaluateTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			cpd = CustomProgressDialog.createDialog(RepairEvaluate.this);
			cpd.setMessage("提交中...");
			cpd.show();		
			cpd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... arg0) {

			// 提交参数
			List<NameValuePair> ps = new ArrayList<NameValuePair>();		
			// 报修id参数
			NameValuePair pid = new BasicNameValuePair("repairId", id);
			// idea参数
			NameValuePair pcontent = new BasicNameValuePair("content", idea);
			//级别
			NameValuePair prate = new BasicNameValuePair("level", rate);
			//提交时间
			NameValuePair pcommittime = new BasicNameValuePair("time", commitTime);
			//username
			NameValuePair pusername = new BasicNameValuePair("username", loginConfig.getUsername());
			ps.add(pid);
			ps.add(pcontent);
			ps.add(prate);
			ps.add(pcommittime);
			ps.add(pusername);
			String url = "repairapp.do?repairEvaluate";
			
			String result = MyHttpClient.executeRequest("https://service.example/" + url, ps);
			//返回json
			return result;
		}
		@Override
		protected void onPostExecute(String result) 
		{
			cpd.dismiss();
			// The same four marker strings are checked before the body is treated as JSON.
			if("error".equals(result))
			{
				toastError();
			}
			else if("requestouttime".equals(result))
			{
				showToast(getResources().getString(R.string.request_outtime));
			}
			else if("outtime".equals(result))
			{
				showToast(getResources().getString(R.string.socket_exception_error));
			}
			else if("loginout".equals(result))
			{
				kickUser();
			}
			else
			{
				JSONObject jsonObj;
				try 
				{
					jsonObj = new JSONObject(result); 
					boolean isSuc = Boolean.parseBoolean(jsonObj
							.getString("success"));
					if (isSuc) 
					{
						// 提交评论成功
						showToast("评价成功");
						// On success the screen only finishes and does not reopen RepairDetail, so
						// the user lands on whatever activity lies below it.
						finish();
						overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
					} 
					else 
					{
						String msg = jsonObj.getString("msg");
						// 输入服务器返回的更多错误信息
						if(!"timeout".equals(msg))
						{
							showToast(msg);		
						}
						// 若连接超时（session失效），则更换session
						else
						{
							// A "timeout" message starts GetSessionTask to renew the session; the
							// rating is not resubmitted, so the user must press commit again.
							showToast("连接超时，正在尝试重连...");
							GetSessionTask gTask = new GetSessionTask(RepairEvaluate.this);
							gTask.execute();
						}
					}
				} 
				catch (JSONException e) 
				{
					// Invalid JSON, or a missing success or msg field, lands here.
					showToast(getResources().getString(R.string.xml_parser_failed));
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
		
		
		
	}
	
}
