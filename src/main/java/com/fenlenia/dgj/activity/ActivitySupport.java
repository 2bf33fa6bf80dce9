/*
 * Base activity that the app's screens extend. onCreate wires up the shared fields: the private
 * login preferences file, the notification manager, one progress dialog, and the application
 * object, which registers this activity and supplies the cached LoginConfig. The logout and kick
 * paths are built from the same steps: clearLoginConfig wipes the account fields and saves them
 * through the application, stopService halts the two background services, and the user is sent to
 * Login. Other helpers check connectivity, location providers and storage, and map server status
 * codes to toast text. Subclasses must let super.onCreate run before calling most helpers, because
 * these fields start out null.
 */
package com.fenlenia.dgj.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.intface.IActivitySupport;
import com.fenlenia.dgj.service.IMChatService;
import com.fenlenia.dgj.service.ReConnectService;
import com.fenlenia.dgj.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySupport extends Activity implements IActivitySupport {

	/** 进度条 */
	protected ProgressDialog pd = null;

	/**
	 * Set to this activity in onCreate; helpers call services and build intents through it, so it
	 * must not be used before onCreate runs.
	 */
	protected Context context = null;

	/** Toast 小提示 */
	protected Toast toast;

	/** application */
	protected DGJApplication dgjApplication;

	/** 设置文件 */
	protected SharedPreferences preferences;

	/** 基本配置 */
	private LoginConfig loginConfig;
	
	/** 通知管理器 */
	protected NotificationManager notificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// Private preferences file for login settings; the is_online flag below is read from and
		// written to this same file.
		preferences = getSharedPreferences("eim_login_set", MODE_PRIVATE);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		pd = new ProgressDialog(context);

		dgjApplication = (DGJApplication) getApplication();
		// Registers this activity with the application, whose exit() is later called from the
		// logout, no-memory-card and kick paths.
		dgjApplication.addActivity(this);

		// Captured once at creation; startService, isExit, checkroomids and kickUser all read this
		// field rather than asking the application again.
		loginConfig = dgjApplication.getLoginConfig();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public ProgressDialog getProgressDialog() {
		return pd;
	}

	@Override
	public void startService() {
		// The LoginConfig is attached as a Serializable extra under the key loginConfig, so
		// IMChatService receives it with its start intent; ReConnectService is started with no
		// extras.
		Intent chatServer = new Intent(context, IMChatService.class);
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("loginConfig", loginConfig);
		chatServer.putExtras(bundle);
		
		context.startService(chatServer);
		
		Intent reConnectService = new Intent(context, ReConnectService.class);
		context.startService(reConnectService);
	}

	@Override
	public void stopService() {
		// Android matches services by component when stopping them, so fresh intents without
		// extras are enough to stop both services started in startService.
		Intent chatServer = new Intent(context, IMChatService.class);
		context.stopService(chatServer);
		Intent reConnectService = new Intent(context, ReConnectService.class);
		context.stopService(reConnectService);
	}

	@Override
	public void isExit() {
		// Nothing is returned; the confirm button clears the saved login data, calls the
		// application's exit, stops both services and opens Login with a slide-up transition,
		// while the other button only closes the dialog.
		new AlertDialog.Builder(context)
				.setTitle(getResources().getString(R.string.app_name))
				.setMessage(getResources().getString(R.string.msg_logout))
				.setIcon(R.drawable.icon)
				.setNegativeButton("是的",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								clearLoginConfig(loginConfig); // 清空本地登陆信息
								dgjApplication.exit();
								stopService(); // 停止服务
								Intent i = new Intent();
								i.setClass(context, Login.class);
								startActivity(i);
								overridePendingTransition(
										R.anim.silde_up_in,
										R.anim.silde_up_out);
							}
						})
				.setNeutralButton("再逛逛",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}

	@Override
	public boolean hasInternetConnected() {
		// Looks only at the active network, and a connecting state counts as connected; a missing
		// manager or no active network gives false.
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == conn) {
			return false;
		} else {
			NetworkInfo info = conn.getActiveNetworkInfo();
			if (null != info) {
				return info.isConnectedOrConnecting();
			} else {
				return false;
			}
		}
	}

	@Override
	public boolean validateInternet() {
		// Scans every network and needs one in the CONNECTED state; otherwise it shows the
		// not-connected toast and returns false. For example, with Wi-Fi CONNECTING and mobile
		// DISCONNECTED this returns false, while hasInternetConnected returns true.
		ConnectivityManager con = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == con) {
			openWirelessSet();
		} else {
			NetworkInfo[] info = con.getAllNetworkInfo();
			if (null != info) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
			openWirelessSet();
		}
		return false;
	}

	/** 判断是否GPS定位开启 */
	@Override
	public boolean hasLocationGPS() {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Reports only whether the GPS provider is enabled in settings, not whether a location fix
		// is available.
		boolean gps = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return gps;
	}

	/** 判断是否有内存卡 */
	@Override
	public boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as a card; read-only mounts and every other state return
		// false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/** 判断是否开启网络定位 */
	@Override
	public boolean hasLocationNetWork() {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean network = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return network;
	}

	/** 判断内存卡是否挂载 */
	@Override
	public void checkMemoryCard() {
		// The dialog appears only when storage is not mounted. Its Settings button opens the
		// general system settings screen, and its Exit button calls the application's exit.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage("请检查内存卡")
					.setPositiveButton("设置", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();// 关闭窗口
							// 进入系统设置界面
							Intent intent = new Intent(
									android.provider.Settings.ACTION_SETTINGS);
							context.startActivity(intent);
						}
					})
					.setNegativeButton("退出", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							dgjApplication.exit();
						}
					}).create().show();
		}
	}

	/**
	 * Shows only the network-not-connected string as a toast; no settings screen is opened.
	 */
	public void openWirelessSet() {
		ToastUtils.showToast(context,
				getResources().getString(R.string.network_not_connected));
	}

	public void SystemOut(String text) {
		System.out.println(text);
	}

	@Override
	public void showToast(String msg, int longint) {
		// longint is passed straight to Toast.makeText as the duration, so it must be
		// Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
		Toast.makeText(context, msg, longint).show();
	}

	@Override
	public void showToast(String msg) {
		ToastUtils.showToast(context, msg);
	}

	public void showEmpty(String musg) {
		// Appends the cannot-be-empty suffix to the field label; for example, a label of 手机号 shows
		// 手机号不能为空！.
		ToastUtils.showToast(context, musg + "不能为空！");
	}

	/** 统一封装提示框1 ,供所有继承该类的子类调用 */
	@Override
	public void showErrorToast(JSONObject jsonObj) throws JSONException {
		// Reads status as an int again for each comparison. A missing or non-numeric status throws
		// JSONException to the caller, and any code not listed here shows nothing.
		if (jsonObj.getInt("status") == 1000) {
			showToast("缺少必要的参数");
		} else if (jsonObj.getInt("status") == 1001) {
			showToast("提交的应用ID不正确或者未启用");
		} else if (jsonObj.getInt("status") == 1002) {
			showToast("安全密钥不正确");
		} else if (jsonObj.getInt("status") == 1004) {
			showToast("系统故障请联系管理员");
		} else if (jsonObj.getInt("status") == 1005) {
			showToast("令牌不存在或者已过期");
		} else if (jsonObj.getInt("status") == 1006) {
			showToast("非法用户禁止访问");
		} else if (jsonObj.getInt("status") == 1007) {
			showToast("你输入的接口地址有误");
		} else if (jsonObj.getInt("status") == 1008) {
			showToast("你输入的查询条件有误");
		} else if (jsonObj.getInt("status") == 1009) {
			showToast("没有找到相关记录或者记录待审核");
		} else if (jsonObj.getInt("status") == 1010) {
			showToast("java网络错误");
		} else if (jsonObj.getInt("status") == 1011) {
			showToast("认证没通过");
		} else if (jsonObj.getInt("status") == 1012) {
			showToast("实名认证待审核");
		} else if (jsonObj.getInt("status") == 1013) {
			showToast("实名认证未通过");
		} else if (jsonObj.getInt("status") == 1014) {
			showToast("未进行实名认证或实名认证未成功");
		} else if (jsonObj.getInt("status") == 2000) {
			showToast("设备编号不正确");
		} else if (jsonObj.getInt("status") == 3004) {
			showToast("原始密码不正确");
		} else if (jsonObj.getInt("status") == 3006) {
			showToast("验证码不正确或者已过期");
		} else if (jsonObj.getInt("status") == 3007) {
			showToast("没有找到会员相关信息");
		} else if (jsonObj.getInt("status") == 3008) {
			showToast("头像上传失败(只允许上传JPG/PNG/GIF这三种图片文件)");
		} else if (jsonObj.getInt("status") == 3009) {
			showToast("你输入的手机号码还未注册");
		} else if (jsonObj.getInt("status") == 3011) {
			showToast("此手机号已注册");
		} else if (jsonObj.getInt("status") == 3012) {
			showToast("姓名或身份证错误");
		} else if (jsonObj.getInt("status") == 5000) {
			showToast("手机号码格式有误");
		} else if (jsonObj.getInt("status") == 5001) {
			showToast("你发送短信的频率过于频繁请稍侯再试");
		} else if (jsonObj.getInt("status") == 5002) {
			showToast("短信发送失败");
		}
	}

	/** 居中显示的提示信息 */
	@Override
	public void showToastCenter(String ms) {
		// Builds a long toast centred on the screen with no offset; the text and duration are set
		// a second time after makeText.
		Toast toast = Toast.makeText(context, ms, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setText(ms);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/** 隐藏输入框 */
	public void closeInput() {
		InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		// Skips hiding when no view has focus, because there is then no window token to pass.
		if (imm != null && getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/** 通知栏 信息提示 */
	@Override
	public void setNotiType(int iconId, String contentTitle, String contentText,
			Class activity, String from) {
		// Tapping the notification opens the given activity with the sender in the extra named to;
		// FLAG_AUTO_CANCEL removes the notification on tap, and DEFAULT_SOUND plays the default
		// sound.
		Intent notifyIntent = new Intent(ActivitySupport.this, activity);
		notifyIntent.putExtra("to", from);
		// Request code 0 and notification id 0 are shared by every call, so a new notification
		// replaces the one already shown, and its sender replaces the extras of the pending intent.
		PendingIntent appIntent = PendingIntent.getActivity(this, 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification myNoti = new Notification();
		myNoti.flags = Notification.FLAG_AUTO_CANCEL;
		// 通过通知栏显示
		myNoti.icon = iconId;
		myNoti.tickerText = contentTitle;
		myNoti.defaults = Notification.DEFAULT_SOUND;
		myNoti.setLatestEventInfo(this, contentTitle, contentText, appIntent);
		notificationManager.notify(0,
				myNoti);
	}

	@Override
	public Context getContext() {
		return this.context;
	}

	@Override
	public SharedPreferences getLoginUserSharedPre() {
		return preferences;
	}

	/** 是否上线 */
	@Override
	public boolean getUserOnlineState() {
		// Defaults to true when the flag has never been written, so a fresh install reads as
		// online.
		return preferences.getBoolean("is_online", true);
	}

	/** 编辑上线状态 */
	@Override
	public void setUserOnlineState(boolean online) {
		// commit writes synchronously, so the calling thread waits until the file is saved.
		preferences.edit().putBoolean("is_online", online).commit();
	}

	@Override
	public DGJApplication getDGJApplication() {
		return dgjApplication;
	}

	/**
	 * 清除登录信息
	 * 
	 * @param loginConfig
	 */
	@Override
	public void clearLoginConfig(LoginConfig loginConfig) {

		// Empties the credentials and profile strings, sets autoLogin, remember and online to
		// false and exit to true, then persists the result through the application. Fields not
		// reset here, such as the current cell id and cell name, keep their saved values.
		loginConfig.setPassword("");
		loginConfig.setAutoLogin(false);

		loginConfig.setNickname("");
		loginConfig.setRealname("");
		loginConfig.setScore("");
		loginConfig.setSex("");
		loginConfig.setSignname("");

		loginConfig.setRole("");
		loginConfig.setDefHouse("");
		loginConfig.setRemember(false);
		loginConfig.setOnline(false);

		loginConfig.setIdcard("");
		loginConfig.setRoomids("");
		loginConfig.setCurrentRoomId("");
		loginConfig.setExit(true);

		dgjApplication.saveLoginConfig(loginConfig); // 清除本地登录信息
	}

	/** 服务器维护提示 */
	@Override
	public void toastError() {
		showToast(getResources().getString(R.string.message_server_unavailable));
	}

	@Override
	public boolean checkroomids(String houseId) {
		// roomids holds ids joined by |, and the pipe is escaped because split takes a regex. For
		// example, roomids 12|34 with houseId 34 splits into [12, 34] and returns true.
		if (loginConfig.getRoomids() != null && loginConfig.getRoomids() != "") {
			String[] s = loginConfig.getRoomids().split("\\|");
			for (int i = 0; i < s.length; i++) {
				if (houseId.equals(s[i])) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void clealInfo(LoginConfig loginConfig) {
		// Resets only the role and the cell and room selection, leaving the account signed in,
		// then saves and returns to MyMainActivity. FLAG_ACTIVITY_CLEAR_TOP drops any activities
		// above an existing MyMainActivity, and this activity is finished.
		loginConfig.setRole("");
		loginConfig.setCurrentCellId("");
		loginConfig.setDefHouse("");
		loginConfig.setCurrentRoomId("");
		loginConfig.setRoomids("");
		loginConfig.setCellname("");
		dgjApplication.saveLoginConfig(loginConfig);
		
		Intent intent = new Intent(context, MyMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		finish();
		overridePendingTransition(R.anim.scale_translate_rotate,
				R.anim.my_alpha_action);
	}

	/** 被踢下线 */
	@Override
	public void kickUser() {

		// The connection is dropped before the dialog appears, so both buttons act on an already
		// disconnected session.
		getDGJApplication().disconn();

		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		// Neither an outside touch nor the back key (consumed when the key listener returns true)
		// can dismiss the dialog, which leaves only the two buttons.
		dlg.setCanceledOnTouchOutside(false);
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
		Window window = dlg.getWindow();
		// The custom layout is set after show(), because the dialog installs its own content when
		// it is first shown and would overwrite a layout set earlier.
		window.setContentView(R.layout.blend_dialog_preview_layout);

		final TextView cancel = (TextView) window.findViewById(R.id.blend_dialog_cancle_btn);
		final TextView relogin = (TextView) window.findViewById(R.id.blend_dialog_relogin);

		cancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dlg.dismiss();

				clearLoginConfig(loginConfig);
				dgjApplication.exit();

				// After the login data is cleared and the application's exit is called, the whole
				// process ends here.
				System.exit(0);
			}
		});
		relogin.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dlg.dismiss();
				clearLoginConfig(loginConfig); // 清空本地登陆信息
				// Matches the confirm path in isExit, except that the application's disconn is
				// called instead of exit.
				dgjApplication.disconn();
				stopService(); // 停止服务

				Intent i = new Intent();
				i.setClass(context, Login.class);
				startActivity(i);
				overridePendingTransition(R.anim.silde_up_in,
						R.anim.silde_up_out);
			}
		});
	}

	/** 刷新界面 */
	@Override
	public void refresh() {
		// Reruns onCreate without saved state: the fields are reassigned, a new progress dialog is
		// created, the login config is read again, and addActivity is called again for this
		// activity.
		onCreate(null);
	}
}
