/*
 * Shows the personal-center tab: the user's profile summary, the entries to account screens, an
 * app update check with APK download, and logout. On creation the fragment reads the shared
 * LoginConfig from the application, binds its views, then either fills the profile (online) or
 * hides it (offline). Every entry first sends an offline user to Login and otherwise opens its own
 * screen. The update path runs through background threads: the version query and the APK download
 * store their output in fields (result, progress) and then post codes to mHandler, which does all
 * UI work on the main thread.
 */
package com.fenlenia.dgj.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.squareup.picasso.Picasso;
import com.umeng.update.UmengUpdateAgent;
import com.fenlenia.dgj.activity.FanKuiActivity;
import com.fenlenia.dgj.activity.Imagefangda_dilage;
import com.fenlenia.dgj.activity.Login;
import com.fenlenia.dgj.activity.LordAuth;
import com.fenlenia.dgj.activity.ModifyPwd;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.UserInfo;
import com.fenlenia.dgj.activity.ViewPagerActivity;
import com.fenlenia.dgj.activity.WYBXActivity;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.ui.CircleImageView;
import com.fenlenia.dgj.ui.SelectPicPopupWindow;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.ImageUtil;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MyCenterFragment extends Fragment {
	private HomeFragment homeFragment = null;
	private MessageFragment messageFragment = null;
	private LianxirenFragment lianxirenFragment = null;
	/**
	 * Message codes for mHandler: download progress tick and download finished; code 3, used
	 * literally, means the version query returned.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private Thread downLoadThread;
	private ProgressBar mProgress;
	private int progress;
	/**
	 * Set only by the update entry before checkVersion, so a non-zero server status is toasted
	 * only for that request; mHandler clears it after showing the message once.
	 */
	private boolean isToastNewVersion = false; // 是否显示已经是最新版本
	/**
	 * Written on the main thread by the cancel button and read by the download loop on each chunk;
	 * true stops the loop before the next write.
	 */
	private boolean interceptFlag = false;
	private String updateDesc;
	private String filePath = "";
	private String APKURL = "";
	private boolean isLogin = false;

	/**
	 * The download folder and the APK path; the download thread writes this file and installApk
	 * reads the same path.
	 */
	private static final String savePath = "/sdcard/updatedemo/";
	private static final String saveFileName = savePath
			+ "UpdateDemoRelease.apk";
	private static final String TAG = "MyCenterFragment";
	private List<HashMap<String, Object>> infoLists;
	private SelectPicPopupWindow menuWindow;
	// 退出按钮
	private LinearLayout laout_tuichu;
	// 头像
	private CircleImageView img_head;
	// 昵称
	private TextView tv_nickname;
	// 签名
	private TextView tv_sign;
	// 积分
	private TextView tv_score;
	// 我的信息
	private RelativeLayout laout_myinfor;
	// 户主认证
	private RelativeLayout laout_renzheng;
	// 修改密码
	private RelativeLayout laout_mima;
	// 反馈
	private RelativeLayout laout_fankui;
	// 报修与房屋授权、物业报修与账单
	private RelativeLayout laout_shouquan, laout_zhangdan;
	// 版本更新
	private RelativeLayout laout_gengxin;

	private TextView tv_gengxin_num;

	private TextView tv_gengxin;

	private LinearLayout layout_score;

	private LoginConfig loginConfig;

	private DGJApplication dgjApplication;
	
	// 修改个人信息，得到的json串
	private String jsonString;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_mycenter, container,
				false);
		// loginConfig has to be set before init(), which reads isOnline() and isUpdata() right
		// away; findView must also run first because init() sets listeners on the bound views.
		dgjApplication=(DGJApplication) getActivity().getApplication();
		loginConfig=dgjApplication.getLoginConfig();
		findView(rootView);
		init();
		return rootView;
	}

	protected void findView(View rootView) {
		img_head = (CircleImageView) rootView.findViewById(R.id.personal_head_img);
		tv_nickname = (TextView) rootView.findViewById(R.id.personal_name);
		layout_score=(LinearLayout) rootView.findViewById(R.id.personal_jifen_layout);
		tv_score = (TextView) rootView.findViewById(R.id.personal_jifen);
		tv_sign = (TextView) rootView.findViewById(R.id.personal_qianming);
		tv_gengxin=(TextView) rootView.findViewById(R.id.personal_gengxin_tv);
		tv_gengxin_num=(TextView) rootView.findViewById(R.id.personal_gengxin_tv_num);
		
		laout_myinfor = (RelativeLayout) rootView
				.findViewById(R.id.personal_myinfor);

		laout_renzheng = (RelativeLayout) rootView
				.findViewById(R.id.personal_huzhurenzheng);

		laout_mima = (RelativeLayout) rootView
				.findViewById(R.id.personal_xiugaimima);
		laout_fankui = (RelativeLayout) rootView.findViewById(R.id.personal_fankui);
		laout_shouquan = (RelativeLayout) rootView.findViewById(R.id.personal_baoxiu_shouquan);
		laout_zhangdan = (RelativeLayout) rootView.findViewById(R.id.personal_baoxiu_zhangdan);
		laout_gengxin = (RelativeLayout) rootView.findViewById(R.id.personal_gengxin);
		laout_tuichu = (LinearLayout) rootView.findViewById(R.id.personal_exit);
		
	}

	/**
	 * Picks the initial display by login state and then sets a listener on every entry. Except for
	 * update and exit, each listener does the same two-way check: an offline user gets Login with
	 * type "MyCenterFragment" and a slide-up animation, an online user gets the target screen with
	 * a slide-left animation.
	 */
	protected void init() {
		if (!loginConfig.isOnline()) {
			setData();
		} else {
			PackageManager pm = getActivity().getPackageManager();
			try {
				PackageInfo pi = pm
						.getPackageInfo(getActivity().getPackageName(), 0);

				initData();
				// The version label shows the installed versionName with a "V" prefix, e.g.
				// "V2.1.0"; the badge beside it is visible only while loginConfig reports a
				// pending update.
				tv_gengxin.setText("V"+ pi.versionName);
				
				if (loginConfig.isUpdata()) {
					tv_gengxin_num.setVisibility(View.VISIBLE);
				} else {
					tv_gengxin_num.setVisibility(View.GONE);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		img_head.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// AndroidTool.isFastDoubleClick filters out quick repeat taps so one tap does not
				// open the target screen twice.
				if (!AndroidTool.isFastDoubleClick()){
					if (!loginConfig.isOnline()) {
						isLogin = true;
						Intent intent = new Intent(getActivity(), Login.class);
						intent.putExtra("type", "MyCenterFragment");
						startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.from_down_in, R.anim.from_dowm_out);
					} else {
						Intent intent = new Intent();
						// Online, tapping the avatar opens Imagefangda_dilage with the avatar URL
						// as the "url" extra.
						intent.setClass(getActivity(),Imagefangda_dilage.class);
						intent.putExtra("url", loginConfig.getUseravatar());
						startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.from_right_to_left_in,
								R.anim.from_right_to_left_out);
						}
					}
				}
		});

		// 我的信息
		laout_myinfor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!AndroidTool.isFastDoubleClick()){
					if (!loginConfig.isOnline()) {
						isLogin = true;
						Intent intent = new Intent(getActivity(), Login.class);
						intent.putExtra("type", "MyCenterFragment");
						startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.from_down_in, R.anim.from_dowm_out);
					} else {
						Intent intent = new Intent(getActivity(), UserInfo.class);
						intent.putExtra("jsonString", jsonString);
						// Request code 3; onActivityResult refreshes the profile when UserInfo
						// returns result code 3 or 100 with a non-null intent.
						startActivityForResult(intent,3);
						getActivity().overridePendingTransition(
								R.anim.from_right_to_left_in, R.anim.from_right_to_left_out);
					}
				}
			}
		});

		// 户主认证
		laout_renzheng.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!AndroidTool.isFastDoubleClick()){
					if (!loginConfig.isOnline()) {
						isLogin = true;
						Intent intent = new Intent(getActivity(), Login.class);
						intent.putExtra("type", "MyCenterFragment");
						startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.from_down_in, R.anim.from_dowm_out);
					} else {
						Intent i = new Intent(getActivity(), LordAuth.class);
						startActivity(i);
						getActivity().overridePendingTransition(
								R.anim.from_right_to_left_in,
								R.anim.from_right_to_left_out);
					}
				}
			}
		});

		// 修改密码
		laout_mima.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!AndroidTool.isFastDoubleClick()){
					if (!loginConfig.isOnline()) {
						isLogin = true;
						Intent intent = new Intent(getActivity(), Login.class);
						intent.putExtra("type", "MyCenterFragment");
						startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.from_down_in, R.anim.from_dowm_out);
					} else {
						Intent i = new Intent(getActivity(), ModifyPwd.class);
						startActivity(i);
						getActivity().overridePendingTransition(
								R.anim.from_right_to_left_in,
								R.anim.from_right_to_left_out);
					}
				}
			}
		});
		// 反馈
		laout_fankui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!AndroidTool.isFastDoubleClick()){
					if (!loginConfig.isOnline()) {
						isLogin = true;
						Intent intent = new Intent(getActivity(), Login.class);
						intent.putExtra("type", "MyCenterFragment");
						startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.from_down_in, R.anim.from_dowm_out);
					} else {
						Intent intent = new Intent(getActivity(),FanKuiActivity.class);
						startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.from_right_to_left_in,
								R.anim.from_right_to_left_out);
					}
				}
			}
		});
		// 报修与房屋授权、物业报修与账单
		View.OnClickListener toRepairs = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!AndroidTool.isFastDoubleClick()){
					if (!loginConfig.isOnline()) {
						isLogin = true;
						Intent intent = new Intent(getActivity(), Login.class);
						intent.putExtra("type", "MyCenterFragment");
						startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.from_down_in, R.anim.from_dowm_out);
					} else {
						// One listener is shared by both repair rows; the clicked view decides the
						// target, so laout_shouquan opens ViewPagerActivity and every other view,
						// here laout_zhangdan, opens WYBXActivity.
						startActivity(new Intent(getActivity(), view == laout_shouquan
								? ViewPagerActivity.class : WYBXActivity.class));
						getActivity().overridePendingTransition(
								R.anim.from_right_to_left_in,
								R.anim.from_right_to_left_out);
					}
				}
			}
		};
		laout_shouquan.setOnClickListener(toRepairs);
		laout_zhangdan.setOnClickListener(toRepairs);
		//版本更新
		laout_gengxin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!AndroidTool.isFastDoubleClick()){
					try {
						PackageManager pm = getActivity().getPackageManager();
						PackageInfo pi = pm
								.getPackageInfo(getActivity().getPackageName(), 0);
						
						// Builds with versionCode below 12 ask the app's own server through
						// checkVersion, e.g. versionCode 11 sets isToastNewVersion and starts the
						// query. Newer builds hand off to UmengUpdateAgent.forceUpdate only when
						// loginConfig flags an update, and otherwise just toast that the app is
						// current.
						if (pi.versionCode < 12) {
							isToastNewVersion = true;
							checkVersion();
						}else if (loginConfig.isUpdata()) {
							UmengUpdateAgent.forceUpdate(getActivity());
						} else {
							showToast("已经是最新版本了！");
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		// 退出
		laout_tuichu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!AndroidTool.isFastDoubleClick()){
					// A new popup is created on every tap, with itemsOnClick handling its buttons;
					// it is anchored at the bottom centre of the activity's R.id.mycenter view.
					menuWindow = new SelectPicPopupWindow(getActivity(),
							itemsOnClick);
					// 显示窗口
					menuWindow.showAtLocation(
							(View) getActivity().findViewById(R.id.mycenter),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置			
				}
			}
		});
		
		

	}

	/**
	 * Fills the profile from loginConfig and makes the profile views and the exit entry visible.
	 * onResume and onActivityResult call it again, so edits made on other screens appear on
	 * return. The avatar is loaded with Picasso only when ImageUtil.checkImageURL accepts the
	 * value; otherwise the default head icon is used, which also covers an empty avatar.
	 */
	protected void initData() {
		tv_nickname.setVisibility(View.VISIBLE);
		tv_sign.setVisibility(View.VISIBLE);
		laout_tuichu.setVisibility(View.VISIBLE);
		layout_score.setVisibility(View.VISIBLE);

		tv_nickname.setText(loginConfig.getNickname());
		tv_sign.setText(loginConfig.getSignname());;
		tv_score.setText("积分："+loginConfig.getScore());
		String avatar=loginConfig.getUseravatar();
		if(ImageUtil.checkImageURL(avatar)){
			Picasso.with(getActivity())
				.load(avatar)
				.placeholder(R.drawable.icon_head)
				.into(img_head);
		}else{
			img_head.setImageResource(R.drawable.icon_head);
		}

	}

	/**
	 * Offline layout: name, signature and score are INVISIBLE (space kept) while the exit entry is
	 * GONE, and the version label and update badge are still set as in the online branch.
	 */
	private void setData() {
		tv_nickname.setVisibility(View.INVISIBLE);
		tv_sign.setVisibility(View.INVISIBLE);
		layout_score.setVisibility(View.INVISIBLE);
		
		PackageManager pm = getActivity().getPackageManager();
		try {
			PackageInfo pi = pm
					.getPackageInfo(getActivity().getPackageName(), 0);
		
			tv_gengxin.setText("V"+ pi.versionName);
			
			if (loginConfig.isUpdata()) {
				tv_gengxin_num.setVisibility(View.VISIBLE);
			} else {
				tv_gengxin_num.setVisibility(View.GONE);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		laout_tuichu.setVisibility(View.GONE);
	}

	// 为弹出窗口实现监听类(退出弹框)
	public View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			menuWindow.dismiss();
			menuWindow = null;
			switch (v.getId()) {
			// 登出
			case R.id.tv_exit_loginout:
				// Local login state is cleared and the application is told to exit and stop its
				// service before the chat logout is requested.
				dgjApplication.clearLoginConfig(loginConfig);
				dgjApplication.exit();
				dgjApplication.stopService();
				// The chat logout is asynchronous and its callbacks only log; Login is started
				// right after the request without waiting for the result.
				EMChatManager.getInstance().logout(new EMCallBack() {

				@Override
				public void onSuccess() {
					ToastUtils.Log_e("", "退出成功");
				}
	
				@Override
				public void onProgress(int arg0, String arg1) {}
	
				@Override
				public void onError(int arg0, String arg1) {
					ToastUtils.Log_e("", "退出失败");
						}
					});
				Intent i = new Intent();
				i.setClass(getActivity(), Login.class);
				startActivity(i);
				getActivity()
						.overridePendingTransition(R.anim.from_down_in,
								R.anim.from_dowm_out);
				break;
			}
		}
	};

	private String result;

	/**
	 * Runs on the thread that created the fragment, so the download and version threads post here
	 * instead of touching views themselves.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DOWN_UPDATE:
				// progress is written by the download thread just before it sends DOWN_UPDATE;
				// mProgress is the bar that showDownloadDig created.
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				installApk();
				break;
			case 3:
				try {
					ToastUtils.system_out("更新 ： " + result);
					JSONObject jsonObj = new JSONObject(result);
					int status = jsonObj.getInt("status");
					if (status == 0) {
						if (jsonObj.has("result")) {
							updateDesc = jsonObj.getJSONObject("result")
									.getString("content");
							APKURL = jsonObj.getJSONObject("result")
									.getString("link_url");
							PackageManager pm = getActivity()
									.getPackageManager();
							PackageInfo pi = pm.getPackageInfo(getActivity()
									.getPackageName(), 0);

							// The update test is string inequality between the installed
							// versionName and the server's "version", so any difference counts as
							// a new version, not only a higher one.
							if (!pi.versionName.equals(jsonObj.getJSONObject(
									"result").getString("version"))) {
								// compel 为 1 时强制更新
								if(jsonObj.getJSONObject("result").getString("compel").equals("1")){
									showDownloadDig();
								}else{
									showConfimDig();
								}
							} else {
								showToast("已经是最新版本了！");
							}
						}
					} else {
						// On a non-zero status the server "msg" is always logged, but it is shown
						// to the user only when the query came from the update entry.
						String msg1 = jsonObj.getString("msg");

						String aaa = "aaaaaa" + msg1;
						ToastUtils.system_out(aaa);
						if (isToastNewVersion) {
							Toast.makeText(getActivity(), msg1, Toast.LENGTH_SHORT).show();
							isToastNewVersion = false;
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
		}
	};

	private int curVersion;
	/**
	 * Streams the APK at APKURL into saveFileName in 1024-byte chunks on downLoadThread. Each pass
	 * reports progress as a percent of the declared content length, e.g. 512000 of 1024000 bytes
	 * gives 50. A read of zero or less ends the stream and posts DOWN_OVER, which triggers the
	 * install; ending because interceptFlag was set posts no DOWN_OVER, so a cancelled download is
	 * never installed.
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				URL url = new URL(APKURL);

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream ins = conn.getInputStream();

				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdir();
				}
				File ApkFile = new File(saveFileName);
				FileOutputStream outStream = new FileOutputStream(ApkFile);
				int count = 0;
				byte buf[] = new byte[1024];
				do {
					int numread = ins.read(buf);
					count += numread;
					progress = (int) (((float) count / length) * 100);

					mHandler.sendEmptyMessage(DOWN_UPDATE);
					if (numread <= 0) {
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					outStream.write(buf, 0, numread);
				} while (!interceptFlag);

				outStream.close();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reads the installed versionCode into curVersion, then posts token and version to the version
	 * endpoint on a new thread. The reply goes into result before message 3 is sent, so mHandler
	 * always reads the reply of the call that just finished. An exception in the request is
	 * swallowed and sends no message, so a failed query gives no feedback.
	 */
	private void checkVersion() {
		PackageManager pm = getActivity().getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(),
					0);
			curVersion = pi.versionCode;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						List<NameValuePair> ps = new ArrayList<NameValuePair>();
						NameValuePair token = new BasicNameValuePair("token",
								loginConfig.getApp_token());
						NameValuePair pcurversion = new BasicNameValuePair(
								"version", curVersion + "");
						ps.add(token);
						ps.add(pcurversion);
						String url = "/index.php/widgets/version";

						result = MyHttpClient
								.executeRequest("https://api.example" + url, ps);
						mHandler.sendEmptyMessage(3);
					} catch (Exception e) {

					}
				}
			}).start();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Non-cancellable prompt showing the server's update notes; "下载" closes it and opens the
	 * download dialog, "以后再说" only closes it.
	 */
	public void showConfimDig() {
		AlertDialog dig = new android.app.AlertDialog.Builder(getActivity())
				.setCancelable(false).setTitle("发现新版本").setMessage(updateDesc)
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						showDownloadDig();
					}
				}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		dig.show();
	}

	/**
	 * mProgress must be inflated and set before downloadApk starts, since DOWN_UPDATE messages
	 * update it; the cancel button only sets interceptFlag, and the download loop checks that flag
	 * after each chunk.
	 */
	public void showDownloadDig() {
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);

		AlertDialog dig = new android.app.AlertDialog.Builder(getActivity())
				.setTitle("下载中,请稍候...").setView(v).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								interceptFlag = true;
							}
						}).create();
		dig.show();
		downloadApk();
	}

	private void downloadApk() {
		// Reset so a cancel from an earlier download does not stop this one on its first chunk.
		interceptFlag = false;
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * Does nothing when the downloaded file is missing. The install intent is started from the
	 * application context, not an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK for that.
	 */
	private void installApk() {
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dgjApplication.startActivity(i);
	}

	public void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		System.out.println("===============================个人中心=onActivityCreated====");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		System.out.println("===============================个人中心=onActivityResult====");
		// Result codes 3 and 100 both refresh the profile, and only when a result intent came
		// back; the request code is not checked.
		if(intent != null && resultCode == 3){
			initData();
		}
		if(intent != null && resultCode == 100){
			initData();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on every return to this tab while online, e.g. after Login succeeds or after a
		// screen changed the profile; an offline user keeps the layout set in init.
		if(loginConfig.isOnline()){
			initData();
		}
	}

	/**
	 * These setters keep references to the sibling tab fragments; none of the methods here read
	 * them.
	 */
	public void setHomeFragment(HomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}

	public void setMessageFragment(MessageFragment messageFragment) {
		this.messageFragment = messageFragment;
	}

	public void setLianxirenFragment(LianxirenFragment lianxirenFragment) {
		this.lianxirenFragment = lianxirenFragment;
	}
}
