/*
 * Shows the landlord real-name verification screen and submits the name and phone number for
 * verification. onCreate binds the views, then init hides both panels, pre-fills the form from
 * LoginConfig and wires the buttons, then initView starts CheckAuthTask. The status that task gets
 * back decides whether the form panel (layout_one) or the status panel (layout_two) is shown.
 * Submitting runs AuthTask, which posts token, uid, name and mobile. On success it switches to the
 * status panel, whose button leads back to the form. Both tasks share the progress dialog field
 * cpd and read the token and user id from LoginConfig.
 */
package com.fenlenia.dgj.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlenia.dgj.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.RegexUtil;
import com.fenlenia.dgj.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LordAuth extends ActivitySupport {

	private DGJApplication dgjApplication;
	/**
	 * One dialog reference shared by both tasks: each task's onPreExecute replaces it with a new
	 * dialog, and its onPostExecute dismisses whichever dialog the field then holds.
	 */
	private CustomProgressDialog cpd;
	LinearLayout btn_back;
	/**
	 * Filled from the form on the UI thread just before AuthTask runs, because doInBackground
	 * reads it from the background thread rather than touching the EditText.
	 */
	private String mobile = "";
	/** 打开相机 */
	private final static int PHOTO_REQUEST_CAMERA = 11;
	/** 打开图库 */
	private final static int PHOTO_REQUEST_GALLERY = 12;
	/** 裁剪 */
	private final static int PHOTO_REQUEST_CUT = 13;
	private long totalSize;

	private PopupWindow popupWindow;
	private View popupWindowView;
	private CustomProgressDialog cpd2;
	private File photoFile_z;
	private File photoFile_f;
	/**
	 * Captured together with mobile in the submit click handler and sent as the "name" parameter
	 * by AuthTask.
	 */
	private String realName;
	private LoginConfig loginConfig;
	private EditText et_authName;
	private EditText et_mobile;

	private String flagPage = "";

	private Button btn_auth;

	private RelativeLayout layout_one;
	private LinearLayout layout_two;
	private ImageView iv_state;
	private TextView tv_state;
	private Button btn_state;
	private boolean isTrue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lord_auth);
		dgjApplication = getDGJApplication();
		dgjApplication.addActivity(this);
		loginConfig = dgjApplication.getLoginConfig();
		findView();
		init();
		initView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 自定义控件获取
	 */
	protected void findView() {
		layout_two = (LinearLayout) findViewById(R.id.layout_two);
		layout_one = (RelativeLayout) findViewById(R.id.layout_one);
		et_authName = (EditText) findViewById(R.id.authNum);
		et_mobile = (EditText) findViewById(R.id.et_idcard);
		btn_back = (LinearLayout) findViewById(R.id.btn_lordauth_back);
		btn_auth = (Button) findViewById(R.id.btn_load_auth);

		tv_state = (TextView) findViewById(R.id.auth_state_text);
		iv_state = (ImageView) findViewById(R.id.auth_state_img);
		btn_state = (Button) findViewById(R.id.auth_state_btn);
	}

	/**
	 * 初始化数据
	 */
	protected void init() {
		// Both panels start hidden so neither shows until CheckAuthTask's reply picks one.
		layout_one.setVisibility(View.GONE);
		layout_two.setVisibility(View.GONE);
		et_authName.setText(loginConfig.getRealname());

		et_mobile.setText(loginConfig.getUsername());
		// Puts the cursor after the pre-filled username so typing continues at the end.
		et_mobile.setSelection(et_mobile.getText().toString().length());

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
			}
		});

		btn_auth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mobile = et_mobile.getText().toString();
				realName = et_authName.getText().toString();
				// Nothing is sent unless every field check passes and validateInternet reports a
				// connection; a failed check only shows a message and leaves the form as it is.
				if (checkData(realName, mobile)) {
					if (validateInternet()) {
						AuthTask aTask = new AuthTask();
						aTask.execute();
					}
				}
			}
		});

		btn_state.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This button is visible for the "submitted", "under review" and "rejected" states
				// and returns the user to the form. Only the "verified" state (status 0 in
				// CheckAuthTask) hides it.
				layout_one.setVisibility(View.VISIBLE);
				layout_two.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * 初始加载数据
	 */
	protected void initView() {
		// Runs once per screen creation; its reply drives the initial layout.
		CheckAuthTask aTask = new CheckAuthTask();
		aTask.execute();
	}

	/**
	 * 检查信息
	 */
	private boolean checkData(String name, String phone) {
		// Checks run in order and stop at the first failure, so only one message shows. For
		// example, an empty name prompts for the name and the phone is never checked. A non-empty
		// phone must also pass RegexUtil.isMobileNumber.
		boolean res = false;
		if (StringUtil.empty(name)) {
			showEmpty("真实姓名");
		}
		else if (StringUtil.empty(phone)) {
			showEmpty("电话号码");
		}
		else if (!RegexUtil.isMobileNumber(phone)) {
			showToast("电话号码格式不正确！");
		}
		else {
			res = true;
		}
		return res;
	}

	private boolean checkFile() {
		boolean res = false;
		if (photoFile_z == null) {
			showEmpty("请上传身份证正面");
		}
		else if (photoFile_f == null) {
			showEmpty("请上传身份证反面");
		}
		else {
			res = true;
		}
		return res;
	}

	/**
	 * Masks the middle of an ID number by keeping characters 0–8, inserting four asterisks and
	 * keeping characters 13–17. Any non-empty input shorter than 18 characters makes substring
	 * throw. An 18-character value gives 9 + 4 + 5 = 18 characters back.
	 */
	protected String setIdcard(String s) {
		String re = "";
		s.replace(" ", "");
		if (!"".equals(s)) {
			re = s.substring(0, 9) + "****" + s.substring(13, 18);
			System.out.println("--------" + s);
			System.out.println("--------" + re);
		}
		return re;
	}

	/**
	 * 上传照片弹出框
	 */
	protected void SelectPicPopupWindow() {
		// The popup fills the screen and is focusable; the background drawable is what lets a tap
		// outside dismiss it. Gallery and camera picks are started with their own request codes so
		// the returned result can be told apart.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// 引入窗口配置文件
		popupWindowView = inflater.inflate(R.layout.popupwindow_photo, null);
		// 创建PopupWindow对象
		popupWindow = new PopupWindow(popupWindowView,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		// 需要设置一下此参数，点击外边可消失
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置动画效果
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		TextView tv_gallery = (TextView) popupWindowView
				.findViewById(R.id.layout_gallery);
		TextView tv_photo = (TextView) popupWindowView
				.findViewById(R.id.layout_photo);
		Button canel_btn = (Button) popupWindowView
				.findViewById(R.id.tv_exit_canel);
		tv_gallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each option dismisses the popup and drops both references before acting, so a
				// later call builds a fresh window.
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindowView = null;
					popupWindow = null;
				}
				// 打开图库
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
			}
		});

		tv_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindowView = null;
					popupWindow = null;
				}
				// 获取SD卡
				boolean hasSdcard = hasSdcard();
				if (hasSdcard) {
					// 打开相机
					Intent getImageByCamera = new Intent(
							"android.media.action.IMAGE_CAPTURE");
					startActivityForResult(getImageByCamera, PHOTO_REQUEST_CAMERA);
				}
				else {
					showToast("请确认已经插入SD卡");
				}
			}
		});

		canel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindowView = null;
					popupWindow = null;
				}
			}
		});
		// 显示窗口
		popupWindow.showAtLocation(btn_back, Gravity.CENTER, 0, 0);

	}

	/**
	 * Posts the verification request off the UI thread and updates the panels from the JSON reply
	 * on the UI thread.
	 */
	class AuthTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = null;
			cpd = CustomProgressDialog.createDialog(LordAuth.this);
			cpd.setMessage("认证中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... arg0) {
			// The server expects form parameters token, uid, name and mobile; the last two come
			// from the fields captured at click time.
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair token = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair puid = new BasicNameValuePair("uid",
					loginConfig.getUserid());
			NameValuePair pname = new BasicNameValuePair("name", realName);
			NameValuePair pmobile = new BasicNameValuePair("mobile", mobile);
			ps.add(token);
			ps.add(puid);
			ps.add(pname);
			ps.add(pmobile);
			String url = "/index.php/house/house/save_auth";
			String result = MyHttpClient.executeRequest(
					"https://api.example" + url, ps);
			SystemOut("result = " + result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(result);
				// Status 0 means the submission was accepted. Any other status is handed to
				// showErrorToast, and the form stays visible.
				switch (jsonObj.getInt("status")) {
				case 0:
					layout_one.setVisibility(View.GONE);
					layout_two.setVisibility(View.VISIBLE);
					iv_state.setBackgroundResource(R.drawable.pic_wait);
					// After submission the panel's button reads "resubmit", and its click handler
					// brings the form back.
					tv_state.setText("您的资料已经提交，我们将在2个\n工作日内完成验证");
					btn_state.setText("重新提交");

					break;

				default:
					showErrorToast(jsonObj);
					break;
				}
			} catch (JSONException e) {
				// A reply that is not valid JSON shows a parse-failure toast and returns early,
				// skipping super.onPostExecute. Other exceptions are only printed.
				showToast(getResources()
						.getString(R.string.xml_parser_failed));
				e.printStackTrace();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Asks the server for the user's current verification state and shows the matching panel.
	 */
	class CheckAuthTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cpd = null;
			cpd = CustomProgressDialog.createDialog(LordAuth.this);
			cpd.setMessage("加载中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair token = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair puid = new BasicNameValuePair("uid",
					loginConfig.getUserid());
			System.out.println(loginConfig); 
			ps.add(token);
			ps.add(puid);
			String url = "/index.php/house/house/is_verify";
			String result = MyHttpClient.executeRequest(
					"https://api.example" + url, ps);
			SystemOut("是否认证 = " + result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(result);
				// Status 0 = verified, 1011 = not yet verified (show the form), 1012 = under
				// review, 1013 = submitted data rejected, 1014 = real-name verification missing or
				// failed. Anything else is reported through showErrorToast.
				switch (jsonObj.getInt("status")) {
				case 0:
					layout_one.setVisibility(View.GONE);
					layout_two.setVisibility(View.VISIBLE);
					iv_state.setBackgroundResource(R.drawable.fankui_sucess);
					tv_state.setText("恭喜您，认证成功！");
					// Hiding the button here means a verified user cannot reopen the form.
					btn_state.setVisibility(View.GONE);
					break;
					// 用户未进行认证--显示表单
				case 1011:
					layout_one.setVisibility(View.VISIBLE);
					layout_two.setVisibility(View.GONE);

					break;
					// 正在审核
				case 1012:
					layout_one.setVisibility(View.GONE);
					layout_two.setVisibility(View.VISIBLE);
					iv_state.setBackgroundResource(R.drawable.pic_wait);
					tv_state.setText("正在审核中，请等待...");

					break;
				// In both failure states the status button stays visible so the user can go back
				// to the form and resubmit.
				case 1013:
					layout_one.setVisibility(View.GONE);
					layout_two.setVisibility(View.VISIBLE);
					iv_state.setBackgroundResource(R.drawable.pic_fail);
					tv_state.setText("您提交的资料有误，请重新提交！");
					break;
				case 1014:
					layout_one.setVisibility(View.GONE);
					layout_two.setVisibility(View.VISIBLE);
					iv_state.setBackgroundResource(R.drawable.pic_fail);
					tv_state.setText("未进行实名认证或实名认证未成功！");
					break;

				default:
					showErrorToast(jsonObj);
					break;
				}
			} catch (JSONException e) {
				showToast(getResources()
						.getString(R.string.xml_parser_failed));
				e.printStackTrace();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

}
