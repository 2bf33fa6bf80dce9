/*
 * Lets the user switch their sex between "男" and "女" and save it to the server. The starting value
 * comes from the "sex" intent extra. Tapping a row updates the shared fields sex and sexid and
 * swaps the radio images. The commit button checks those fields against the original extra and
 * runs ChangeSexTask only when they differ. The task posts the numeric code with the logged-in
 * username, then maps the reply to a toast, a session refresh, a kick-out, or a result Intent that
 * closes the screen.
 */
package com.fenlenia.dgj.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.task.GetSessionTask;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ModifySex extends ActivitySupport {
	private LinearLayout im_back;//返回
	private Button btn_commit;//提交修改
	
	private ImageView MenRadio;
	private ImageView WomenRadio;
	private RelativeLayout MenLayout;
	private RelativeLayout WomenLayout;
	
	/**
	 * Currently selected text value. It starts as the "sex" extra and is overwritten by the row
	 * clicks; it is returned to the caller on success.
	 */
	private String sex;
	/**
	 * Numeric code sent to the server. It is 0 when "男" is selected and 1 when "女" is, and init
	 * and both row handlers always set it together with sex.
	 */
	private int sexid = 0;
	/**
	 * Created in ChangeSexTask.onPreExecute and dismissed first thing in onPostExecute.
	 */
	private CustomProgressDialog cpd;
	private LoginConfig loginConfig;
	private DGJApplication dgjApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_sex);
		
		dgjApplication = this.getDGJApplication();
		dgjApplication.addActivity(this);
		loginConfig = dgjApplication.getLoginConfig();
		
		// findView must run before init, because init reads and wires the views it assigns.
		findView();
		init();
		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	protected void findView() {
		im_back = (LinearLayout)findViewById(R.id.btn_sex_back);
		btn_commit = (Button)findViewById(R.id.btn_commit);
		MenRadio = (ImageView)findViewById(R.id.radio_men);
		WomenRadio = (ImageView)findViewById(R.id.radio_women);
		MenLayout = (RelativeLayout)findViewById(R.id.layout_men);
		WomenLayout = (RelativeLayout)findViewById(R.id.layout_women);
	}

	protected void init() {
		//获取传递进来的数据
		sex = getIntent().getStringExtra("sex");
		//数据处理
		if(sex.equals("男")){
			sex = "男";//改后信息
			sexid = 0;
			MenRadio.setBackground(getResources().getDrawable(R.drawable.icon_selected));
			WomenRadio.setBackground(getResources().getDrawable(R.drawable.icon_noselected));
		}
		if(sex.equals("女")){
			sex = "女";//改后信息
			sexid = 1;
			MenRadio.setBackground(getResources().getDrawable(R.drawable.icon_noselected));
			WomenRadio.setBackground(getResources().getDrawable(R.drawable.icon_selected));
		}
		
		im_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ModifySex.this.finish();
				ModifySex.this.overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
			}
		});
		//修改按钮
		btn_commit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rapid repeated taps are ignored, and nothing is sent without a network
				// connection.
				if (!AndroidTool.isFastDoubleClick() && validateInternet()) {
					// The original extra is read again here, so toggling away and back to the
					// starting option counts as no change.
					if(getIntent().getStringExtra("sex").equals(sex)){
							showToast("您没有做任何更改");
					}else{
						if(sex!=null){
							ChangeSexTask cTask = new ChangeSexTask();
							cTask.execute();
						}
					}
				}
			}
		});
		
		// Selecting a row sets both the text and its code and swaps the two images, so exactly one
		// always shows as selected.
		MenLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					ModifySex.this.sex = "男";
					ModifySex.this.sexid = 0;
					MenRadio.setBackground(getResources().getDrawable(R.drawable.icon_selected));
					WomenRadio.setBackground(getResources().getDrawable(R.drawable.icon_noselected));
			}
		});
		
		WomenLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					ModifySex.this.sex = "女";
					ModifySex.this.sexid = 1;
					MenRadio.setBackground(getResources().getDrawable(R.drawable.icon_noselected));
					WomenRadio.setBackground(getResources().getDrawable(R.drawable.icon_selected));
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			this.overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
			// Returning false after finishing skips the default back handling. The screen closes
			// with the same slide animation as the back button.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Runs the update off the UI thread. It reads sexid in the background and sex on completion,
	 * both from the enclosing activity.
	 */
	class ChangeSexTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			cpd = CustomProgressDialog.createDialog(ModifySex.this);
			cpd.setMessage("更新中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			// The server receives the numeric code, not the text. For example, choosing "女" sends
			// "1".
			NameValuePair psex = new BasicNameValuePair("sex", String.valueOf(sexid));
			NameValuePair pusename = new BasicNameValuePair("username", loginConfig.getUsername());
			ps.add(psex);
			ps.add(pusename);
			String url = "regControllerApp.do?updateUserMsg";
			return MyHttpClient.executeRequest(
					"https://api.host.example/" + url, ps);
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			// The fixed result strings are checked before any JSON parsing, and each gets its own
			// message. "loginout" ends the session through kickUser.
			if ("error".equals(result)) {
				toastError();// 连接服务器失败
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(
						R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(
						R.string.socket_exception_error));
			}else if ("loginout".equals(result)) {
				kickUser();
			}else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// success is read as a string and parsed, so only a case-insensitive "true"
					// counts. A missing key throws JSONException, which shows the parse-failure
					// toast.
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if (isSuc) {
						showToast("修改成功");
						
						Intent intent = new Intent(ModifySex.this, UserInfo.class);
						intent.putExtra("sex", sex);
						
						// The caller receives result code 3 with the text value, not the numeric
						// code, under "sex".
						ModifySex.this.setResult(3, intent);
						ModifySex.this.finish();
						ModifySex.this.overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
					} else {
						String msg = jsonObj.getString("msg");
						// A "timeout" message starts GetSessionTask instead of showing it as an
						// error.
						if("timeout".equals(msg)){//session过期
							//重新获取session
							GetSessionTask gTask = new GetSessionTask(ModifySex.this);
							gTask.execute();
						}else{
							showToast(msg);
						}
					}
				} catch (JSONException e) {
					showToast(getResources().getString(
							R.string.xml_parser_failed));
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}
	
}
