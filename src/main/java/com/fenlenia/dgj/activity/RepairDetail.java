/*
 * Shows one repair request passed in through the launching intent and lets the user mark it
 * finished or go on to rate it. onCreate registers a receiver for the "outtimenotice" broadcast,
 * then findView binds the widgets and init fills them from the SerializableMap under "repairItem",
 * picking labels, colours and button state from state5 and the two evaluation levels. Pressing the
 * rate button in state 2 runs RepairDoneTask, which posts the repair id and the current time and,
 * on success, opens RepairEvaluate; in state 3 it opens RepairEvaluate at once. The task and the
 * click handlers share the id, state5, finishTime and evaluation fields set in init.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlenia.dgj.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.entity.SerializableMap;
import com.fenlenia.dgj.receiver.ContacterReceiver;
import com.fenlenia.dgj.task.GetSessionTask;
import com.fenlenia.dgj.util.DateUtil;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RepairDetail extends ActivitySupport 
{
	// 顶部用户的房屋名称
	private TextView tv_house;
	// 是否评价和去评价状态
	private TextView tv_evaluteState;
	//跳转到评论页面控件 
	private RelativeLayout re_evaluteDetail;
	//评论内容1
	private String content1;
	//评论内容2
	private String content2;
	//评论时间1
	private String evaluateTime1;
	//评论时间2
	private String evaluateTime2;
	// 评级1
	private String level1;
	// 评级2
	private String level2;
	// 责任人电话
	private TextView tv_personPhone;
	// 护工或评修人
	private TextView tv_person; 
	// 返回按钮
	private ImageView btn_back;
	// 报修内容
	private TextView tv_content;
	// 维修状态
	private TextView tv_state;
	// 维修状态5
	private String state5;
	// 去评价或不用评价
	private Button btn_pingjia;
	// 验证进度条
	private CustomProgressDialog cpd;
	// 维修ID
	private String id;
	// 收到报修申请时间 
	private TextView tv_applyTime;
	// 派单时间
	private TextView tv_dipatchTime;
	// 约定时间段
	private TextView tv_timearea;
	// 预约时间
	private TextView tv_bookTime;
	// 维修完成时间
	private TextView tv_finishTime;	
	//维修描述
	private TextView tv_repair_desc;
	//完成时间
	private String finishTime;
	// 全局应用(获得登录信息)
	private DGJApplication dgjApplication;
	// 登陆配置信息实体类
	private LoginConfig loginConfig;
	//广播接收类
	private ContacterReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repair_detail);	
		/* 添加活动列表 并获得用户登陆配置信息 */
		dgjApplication = getDGJApplication();
		dgjApplication.addActivity(this);
		loginConfig = dgjApplication.getLoginConfig();
		// 注册广播接受者
		receiver = new ContacterReceiver(RepairDetail.this,loginConfig);
		IntentFilter filter=new IntentFilter();
		filter.addAction("outtimenotice");
		registerReceiver(receiver, filter);			
		// findView must run before init, since init writes to every widget it looks up.
		findView();
		init();
	}
	
	

	@Override
	protected void onPause() 
	{	
		super.onPause();		
	}

	@Override
	public void onDestroy()
	{

		// Unregisters the receiver registered in onCreate, so the registration does not outlive
		// the activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	// 找到各个控件
	protected void findView()
	{
		tv_house = (TextView) findViewById(R.id.curr_house);
		tv_evaluteState = (TextView)findViewById(R.id.tv_evalute_state);
		tv_applyTime = (TextView)findViewById(R.id.repair_applyTime);
		tv_dipatchTime = (TextView)findViewById(R.id.repair_per_servicetime);
		tv_state = (TextView)findViewById(R.id.repair_state);
		tv_person = (TextView)findViewById(R.id.repair_per);
		tv_personPhone = (TextView)findViewById(R.id.repair_per_phone);
		tv_content = (TextView)findViewById(R.id.repair_content);
		tv_finishTime = (TextView)findViewById(R.id.repair_fnishtime);
		tv_bookTime = (TextView) findViewById(R.id.repair_booktime);
		tv_repair_desc = (TextView) findViewById(R.id.repair_desc);
		btn_pingjia = (Button)findViewById(R.id.btn_pingjia);
		tv_timearea = (TextView) findViewById(R.id.repair_time_area);
		btn_back = (ImageView) findViewById(R.id.btn_repair_back);
		re_evaluteDetail = (RelativeLayout)findViewById(R.id.relativeLayout_repair_content);
	}

	// 初始化数据
	protected void init() 
	{
		//顶部用户的房屋名称
		tv_house.setText(loginConfig.getDefHouse());
		// 获得list列表选中的项
		Bundle b = getIntent().getExtras();
		// The repair id comes as its own string extra, separate from the map; RepairDoneTask sends
		// it as repairid, and it is forwarded to RepairEvaluate.
		id = getIntent().getStringExtra("id");
		// The extras must hold a SerializableMap under "repairItem"; a missing bundle or key fails
		// here.
		SerializableMap serializableMap = (SerializableMap) b.get("repairItem");
		HashMap<String, Object> hm = new HashMap<String, Object>();
		// Replaces the empty map made just above, so hm is whatever map the SerializableMap holds.
		hm = serializableMap.getMap();
		// 责任人电话
		tv_personPhone.setText(hm.get("tel") == null ? "" : "" + hm.get("tel"));
		// 报修服务人员
		tv_person.setText(hm.get("serviceman") == null ? "" : "" + hm.get("serviceman"));
		// 获得完成时间
		tv_finishTime.setText(hm.get("finishtime") == null  ? "" : hm.get("finishtime").toString());
		// 获得报修描述
		tv_repair_desc.setText(hm.get("question") == null ? "" : hm.get("question").toString());
		// 获得预约时间
		tv_bookTime.setText(hm.get("appointmenttime").toString().substring(0, 10));
		// 获得服务派单时间
		tv_dipatchTime.setText(hm.get("servicetime") == null ? "" : hm.get("servicetime").toString());
		// 获得申请时间
		tv_applyTime.setText(hm.get("applytime") == null ? "" : hm.get("applytime").toString());
		// 获得约定时间段
		tv_timearea.setText(hm.get("qutertime") == null ? "" : hm.get("qutertime").toString());		
		// Unlike the optional fields above, state5, appointmenttime and all six evaluation entries
		// are read without a null check, so the map must contain them; appointmenttime is also cut
		// to its first ten characters, e.g. the date part of a yyyy-MM-dd HH:mm:ss value. state5
		// "1" means untreated, "2" in progress, and any other value is shown as handled.
		state5 = hm.get("state5").toString();
		// 报修状态
		if("1".equals(state5))
		{
			// 报修未处理
			tv_state.setText("未处理");
			tv_state.setTextColor(getResources().getColor(R.color.room_name_text_color));
			// 不显示评价按钮
			btn_pingjia.setVisibility(View.GONE);
		}
		// 报修正在处理中
		else if("2".equals(state5))
		{
			// 显示评价按钮并变绿色
			tv_state.setText("处理中");
			// Only state 2 makes the button visible and relabels it; the other states keep the
			// layout's visibility and text unless the evaluation checks below change them.
			btn_pingjia.setVisibility(View.VISIBLE);
			btn_pingjia.setText("维修完成去评价");	
			// State 2 colours the phone, person and state texts with the same green to mark an
			// active repair.
			tv_personPhone.setTextColor(getResources().getColor(R.color.green2));
			tv_person.setTextColor(getResources().getColor(R.color.green2));
			tv_state.setTextColor(getResources().getColor(R.color.green2));
		}
		// 已处理
		else
		{
			// This branch covers "3" and any other value; the click handler below acts only on
			// "1", "2" and "3", so other values show as handled but the button does nothing.
			tv_state.setText("已处理");
			tv_state.setTextColor(Color.GRAY);
		}
		//获取评论信息
		level1 = hm.get("evaluateLevel1").toString();
		// An empty string, not null, marks a missing evaluation, as the checks below compare
		// against "".
		level2 = hm.get("evaluateLevel2").toString();
		content1 = hm.get("evaluateContent1").toString();
		content2 = hm.get("evaluateContent2").toString();
		evaluateTime1 = hm.get("evaluateTime1").toString();
		evaluateTime2 = hm.get("evaluateTime2").toString();
		
		// 点击返回按钮
		btn_back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// overridePendingTransition takes effect only when called right after finish or
				// startActivity, hence this order.
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		//显示评论状态
		if(!"".equals(level1))
		{
			tv_evaluteState.setText("已评价");
			// With a first rating and no second, the button offers a follow-up rating; e.g. level1
			// "4" and level2 "" give 已评价 and 追评.
			if("".equals(level2))
			{
				btn_pingjia.setText("追评");
			}
			
		}
		if(!"".equals(level2))
		{
			// Once a second rating exists no further rating is possible, so the button is hidden
			// whatever the repair state.
			btn_pingjia.setVisibility(View.GONE);
		}
			
		// 评价按钮
		btn_pingjia.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// 未处理的维修无法评论
				if("1".equals(state5)) 
				{
					showToast("报修处理完成之后再评价哟，亲");	
				}
				// 处理完成后去评价
				else if("2".equals(state5)) 
				{
					if(validateInternet())
					{
						// finishTime must be set before execute, because doInBackground reads this
						// field on the worker thread.
						finishTime = DateUtil.getCurDateStr();					
						RepairDoneTask rDoneTask = new RepairDoneTask();
						rDoneTask.execute();	
					}
				}
				// 直接评论前往评价页
				else if("3".equals(state5))
				{
					// The extras are copied whole, so RepairEvaluate gets the same repairItem map
					// and can hand it back when it returns here, since this screen finishes
					// itself.
					Intent intent = new Intent(RepairDetail.this,RepairEvaluate.class);
					Bundle b = getIntent().getExtras();
					intent.putExtra("id", id);
					intent.putExtras(b);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);					
				}						
			}
		});
		//评论详情
		re_evaluteDetail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//进入详细评论界面，把两条评论信息传输给下一个界面
				Intent i = new Intent(RepairDetail.this, EvaluateDetail.class);
				// All six evaluation values are passed as they came from the map, empty strings
				// included.
				i.putExtra("content1", content1);
				i.putExtra("content2", content2);
				i.putExtra("level1", level1);
				i.putExtra("level2", level2);
				i.putExtra("evaluateTime1", evaluateTime1);
				i.putExtra("evaluateTime2", evaluateTime2);
				startActivity(i);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}	

	// 提交报修完成时间
	class RepairDoneTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// The dialog is kept in the activity's cpd field, which onPostExecute dismisses;
			// touching outside cannot cancel it.
			cpd = CustomProgressDialog.createDialog(RepairDetail.this);
			cpd.setMessage("提交中...");
			cpd.show();		
			cpd.setCanceledOnTouchOutside(false);
		}
		@Override
		protected void onPostExecute(String result) 
		{
			cpd.dismiss();
			// The result is checked against four marker strings first; only other text is parsed
			// as JSON with a "success" field.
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
					// success is read as a string and parsed, so only text equal to "true",
					// ignoring case, counts as success.
					boolean isSuc = Boolean.parseBoolean(jsonObj
							.getString("success"));
					// 添加报修结果成功
					if (isSuc) 
					{
						// On success this does the same forwarding as the state 3 button, opening
						// RepairEvaluate with the id and original extras.
						Intent intent = new Intent(RepairDetail.this,RepairEvaluate.class);
						Bundle b = getIntent().getExtras();
						intent.putExtra("id", id);
						intent.putExtras(b);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);					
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
							showToast("连接超时，正在尝试重连...");
							GetSessionTask gTask = new GetSessionTask(RepairDetail.this);
							gTask.execute();
						}
					}
				} 
				catch (JSONException e) 
				{
					// A response that is not valid JSON, or lacks success or msg, ends here with a
					// parse-failure toast.
					showToast(getResources().getString(R.string.xml_parser_failed));
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
		
		@Override
		protected String doInBackground(String... arg0) 
		{
			// 提交参数
			List<NameValuePair> ps = new ArrayList<NameValuePair>();		
			// id参数
			NameValuePair pid = new BasicNameValuePair("repairid", id);
			// 完成时间参数
			NameValuePair pfinishTime = new BasicNameValuePair("finishtime", finishTime);			
			// Parameters are sent as finishtime then repairid, and the relative path is appended
			// to the service base address.
			ps.add(pfinishTime);
			ps.add(pid);
			String url = "repairapp.do?checkRepairSate";
			String result = MyHttpClient.executeRequest("https://service.example/" + url, ps);
			//返回json
			return result;
		}
	}
}
