/*
 * Edits the user's personal signature and saves it to the server. The original text arrives in the
 * "sign" intent extra and fills the input. A live counter reports the length against a limit of
 * 30. Commit reads the input into newSign and compares it with the original, running ModSignTask
 * only when they differ. The task posts username and newSign, then either returns the new text to
 * the caller with result code 7 or reports the failure.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class ModifySignature extends ActivitySupport {

	private LinearLayout btn_back;//返回按钮
	private Button btn_commit;//提交
	private TextView tv_count;//字符个数
	private EditText et_signature;//修改个性签名

	private LoginConfig loginConfig;
	
	/**
	 * Original signature from the intent, kept for the unchanged-text check on commit.
	 */
	private String sign;//原签名
	/**
	 * Text read at commit time. ModSignTask sends it in the background and returns it on success,
	 * so it must be set before the task starts.
	 */
	private String newSign;//修改后签名
	
	private CustomProgressDialog cpd;
	private DGJApplication dgjApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_signature);
		
		dgjApplication = this.getDGJApplication();
		dgjApplication.addActivity(this);
		loginConfig = dgjApplication.getLoginConfig();
		
		findView();
		init();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void findView() {
		et_signature = (EditText)findViewById(R.id.et_signature);
		btn_back = (LinearLayout)findViewById(R.id.btn_back);
		tv_count = (TextView)findViewById(R.id.tv_nickname_ps);
		btn_commit = (Button)findViewById(R.id.btn_commit);
	}
	
	protected void init() {
		//获取原签名
		sign = getIntent().getStringExtra("sign");
		et_signature.setText(sign);
		// The cursor goes to the end of the prefilled text, and the counter starts at its length.
		// A 12-character signature shows "12/30".
		et_signature.setSelection(et_signature.getText().toString().length());
		tv_count.setText(et_signature.getText().toString().length()+"/30");
		//返回
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The back button ignores rapid double taps, unlike the hardware back key in
				// onKeyDown.
				if (!AndroidTool.isFastDoubleClick()) {
					ModifySignature.this.finish();
					ModifySignature.this.overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
				}
			}
		});
		//修改按钮
		btn_commit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick() && validateInternet()) {
					if(et_signature!=null){
						newSign = et_signature.getText().toString();
						//对比两个签名
						if(newSign.equals(sign)){
							showToast("您没有做任何更改");
						}else{
							ModSignTask mTask = new ModSignTask();
							mTask.execute();
						}
					}
				}
			}
		});
		
		
		//限制最多长度
		et_signature.addTextChangedListener(new TextWatcher() {
			
		    // Holds the latest full text from onTextChanged, which runs before afterTextChanged
		    // reads it here.
		    private CharSequence temp;
		    private int editStart ;
		    private int editEnd ;
		    
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before,int count) {
		        temp = s;
		    }
		    
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count,int after) { 
		    }
		    
		    @Override
		    public void afterTextChanged(Editable s) {
		        editStart = et_signature.getSelectionStart();
		        editEnd = et_signature.getSelectionEnd();
		        //显示字符串长度
		        tv_count.setText(String.valueOf(temp.length())+"/"+"30");
		        
		        // Past 30 characters, the range from one before the selection start to the
		        // selection end is cut and written back. The cursor is then placed at the earlier
		        // start position.
		        if (temp.length() > 30) {
		            s.delete(editStart-1, editEnd);
		            int tempSelection = editStart;
		            et_signature.setText(s);
		            et_signature.setSelection(tempSelection);
		        }
		    }
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			this.overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
			// Returning false after finishing skips the default back handling and keeps the
			// slide-out animation consistent.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	
	class ModSignTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each run creates a new dialog, replacing any reference left by an earlier run.
			cpd = null;
			cpd = CustomProgressDialog.createDialog(ModifySignature.this);
			cpd.setMessage("修改中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair pusername = new BasicNameValuePair("username", loginConfig.getUsername());
			// The full edited text is sent as typed, with no trimming.
			NameValuePair psign = new BasicNameValuePair("sign", newSign);
			ps.add(pusername);
			ps.add(psign);
			String url = "regControllerApp.do?updateUserMsg";
			return MyHttpClient.executeRequest(
					"https://api.host.example/" + url, ps);
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			// The fixed result strings are handled before JSON parsing. "loginout" ends the
			// session through kickUser.
			if ("error".equals(result)) {
				toastError();// 连接服务器失败
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(
						R.string.request_outtime));
			}else if ("outtime".equals(result)) {
				showToast(getResources().getString(
						R.string.socket_exception_error));
			}else if ("loginout".equals(result)) {
				kickUser();
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// Only a case-insensitive "true" string counts as success. A missing "success"
					// or "msg" key lands in the JSONException handler.
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if (isSuc) {
						Intent intent = new Intent();
						intent.putExtra("newSign", newSign);
						// The caller receives result code 7 with the new text under "newSign". No
						// success toast is shown here, unlike the sex screen.
						ModifySignature.this.setResult(7, intent);
						ModifySignature.this.finish();
						ModifySignature.this.overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
					} else {
						String msg = jsonObj.getString("msg");
						// A "timeout" message starts GetSessionTask. Any other message is shown to
						// the user as is.
						if("timeout".equals(msg)){//session过期
							//重新获取session
							GetSessionTask gTask = new GetSessionTask(ModifySignature.this);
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
