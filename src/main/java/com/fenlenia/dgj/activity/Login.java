/*
 * Login screen that pre-fills the saved username and password from the application's LoginConfig
 * and checks both fields. It then hands the config to LoginforAppTask2 along with a handler.
 * onCreate registers the activity with the application, caches views, then wires listeners in
 * init(). On every resume the messaging connection manager is initialised with the same config.
 * Back navigation depends on loginConfig.isExit(): when true, it opens MyMainActivity; otherwise
 * back must be pressed twice within 1.5 s to exit the whole application.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.manager.XmppConnectionManager;
import com.fenlenia.dgj.task.LoginforAppTask2;
import com.fenlenia.dgj.util.StringUtil;

/**
 * 登陆
 * 
 */
public class Login extends ActivitySupport {

	private EditText edt_username;
	private EditText edt_pwd;
	private ToggleButton showPwd;
	private ImageView im_back;
	private Button btn_login;
	private TextView forPwd;
	private TextView reg;
	private View view_clear;

	private LoginConfig loginConfig;

	/**
	 * Set by the first back press and cleared by a background thread after 1.5 s; a second press
	 * while set exits.
	 */
	private boolean isDoubleClickBack;

	private long exitTime = 0;

	private DGJApplication dgjApplication;

	/**
	 * Has no message cases of its own; every message falls to the default handling.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			default:
				super.handleMessage(msg);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		dgjApplication = getDGJApplication();
		// Registered so that dgjApplication.exit() in onBackPressed can close this activity
		// together with the others.
		dgjApplication.addActivity(this);
		//软件盘弹出时不自动弹出
		getWindow().setSoftInputMode(	        
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		findView();
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		checkMemoryCard();
		validateInternet();
		//初始化即时通信服务
		XmppConnectionManager.getInstance().init(loginConfig);
	}

	protected void findView() {
		im_back = (ImageView) findViewById(R.id.im_login_back);
		edt_username = (EditText) findViewById(R.id.et_loginName);
		edt_pwd = (EditText) findViewById(R.id.et_loginPwd);
		view_clear=findViewById(R.id.search_clear);
		btn_login = (Button) findViewById(R.id.btn_login);
		showPwd = (ToggleButton) findViewById(R.id.isShowPassword);
		forPwd=(TextView) findViewById(R.id.login_forPwd);
		reg=(TextView) findViewById(R.id.login_reg);
	}

	protected void init() {
		// 初始化布局隐藏密码
		edt_pwd.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		loginConfig=dgjApplication.getLoginConfig();
		edt_username.setText(loginConfig.getUsername());
		String password=loginConfig.getPassword();
		// Only a non-empty stored password is written into the field; the username is set
		// unconditionally.
		if(!"".equals(password))
		{
			edt_pwd.setText(password);
		}
		if(edt_username.getText().toString().length()>0){
			view_clear.setVisibility(View.VISIBLE);
			// Puts the cursor after the pre-filled name.
			edt_username.setSelection(edt_username.getText().toString().length());
		}else{
			view_clear.setVisibility(View.GONE);
		}
		showPwd.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (v.getId() == R.id.isShowPassword) {
					// Toggling the transformation resets the cursor, so it is moved back to the
					// end of the password each time.
					if (showPwd.isChecked()) {
						edt_pwd.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
						edt_pwd.setSelection(edt_pwd.getText().toString().length());
					} else {
						edt_pwd.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
						edt_pwd.setSelection(edt_pwd.getText().toString().length());
					}
				}
			}
		});
		// 事件处理
		btn_login.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 检查数据填充
				if (checkData() && validateInternet()) {
					String username=edt_username.getText().toString()
					,password=edt_pwd.getText().toString();
					// Switching to a different account clears the stored cell id and cell name and
					// saves that before logging in, so the new user does not inherit the previous
					// user's selection.
					if(!loginConfig.getUsername().equals(username))
					{
						loginConfig.setCurrentCellId("");
						loginConfig.setCellname("");
						dgjApplication.saveLoginConfig(loginConfig);
					}
					// 用户登录
					loginConfig.setPassword(password);
					loginConfig.setUsername(username);
					LoginforAppTask2 lTask = new LoginforAppTask2(Login.this, loginConfig,
							handler);
					lTask.execute();
				}
			}
		});

		/**
		 * 返回按钮
		 */
		im_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(loginConfig.isExit())
				{
					Intent i = new Intent(Login.this, MyMainActivity.class);
					startActivity(i);
					finish();
					overridePendingTransition(R.anim.from_top_in, R.anim.from_top_out);
				}else{
					finish();
					overridePendingTransition(R.anim.from_top_in, R.anim.from_top_out);
				}
				
			}
		});
		// 注册
		reg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(Login.this, RegActivity.class);
				startActivity(intent);
				// Register replaces this screen, while the forgot-password flow below leaves it on
				// the stack to return to.
				finish();
				overridePendingTransition(R.anim.from_right_to_left_in, R.anim.from_right_to_left_out);
			}
		});
		//忘记密码
		forPwd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				intent.setClass(Login.this, ForgetPwd.class);
				startActivity(intent);
				overridePendingTransition(R.anim.from_right_to_left_in, R.anim.from_right_to_left_out);
			}
			
		});
		view_clear.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				edt_username.setText("");
				view_clear.setVisibility(View.GONE);
				
			}
			
		});
		
		edt_username.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps the clear button visible only while the username field has text, including
				// text typed after a clear.
				if (edt_username.getText().toString().equals("")
						|| edt_username.getText().toString() == null) {
					view_clear.setVisibility(View.GONE);
				} else {
					view_clear.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	/**
	 * 检查数据填充
	 */
	private boolean checkData() {
		// Only the first empty field is reported, username before password.
		boolean isOk = false;
		if (StringUtil.empty(edt_username.getText().toString().trim())) {
			showEmpty("登录名");
		} else if (StringUtil.empty(edt_pwd.getText().toString().trim())) {
			showEmpty("密码");
		} else {
			isOk = true;
		}
		return isOk;
	}

	@Override
	public void onBackPressed() {
		// With isExit set, back opens MyMainActivity instead of starting the double-press exit.
		if(loginConfig.isExit())
		{
			Intent i = new Intent(Login.this, MyMainActivity.class);
			startActivity(i);
			finish();
			overridePendingTransition(R.anim.from_top_in, R.anim.from_top_out);
		}else{
			if (isDoubleClickBack == false) {
				isDoubleClickBack = true;
				showToast("再按一次退出大管家");
				// The flag is reset off the UI thread after the sleep; an interrupted sleep still
				// clears it.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {

						}
						isDoubleClickBack = false;

					}
				}).start();
				return;
			} else {
				// Second press within the window: the application closes its registered activities
				// before this one finishes.
				dgjApplication.exit();
				finish();
			}
		}
		
		// Reached after both the MyMainActivity branch and the exit branch; the first-press path
		// returns before it.
		super.onBackPressed();
	}
}
