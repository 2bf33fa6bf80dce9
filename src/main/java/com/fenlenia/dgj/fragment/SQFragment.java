/*
 * Lets the user grant another person access to the current room and then notifies that person over
 * an XMPP chat. init fills the type choices, shows the default house and wires four click
 * handlers; the commit handler validates the inputs in a fixed order and starts AccreditTask,
 * which posts them and, on success, finishes the activity and sends a JSON notice to the grantee.
 * accTime, type, accName, accPhone and commitTime are fields written by the UI handlers and read
 * by the task's background request. A "timeout" reply runs GetSessionIdTask, which logs in again
 * and broadcasts "reconect_action" without resubmitting the grant.
 */
package com.fenlenia.dgj.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlenia.dgj.activity.ApplyAuth;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.entity.PickDialog;
import com.fenlenia.dgj.intface.PickDialogListener;
import com.fenlenia.dgj.manager.XmppConnectionManager;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.DateUtil;
import com.fenlenia.dgj.util.JsonUtil;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.TimestampTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;
import org.json.JSONObject;

public class SQFragment extends MyFragment {

	private Button commit;
	private Button apply;
	private ImageView im_time;
	private String roomid;
	private TextView tv_sq_housename;
	private EditText et_name;
	private EditText et_phone;
	private String accName;
	private String accPhone;
	private TextView tv_accTime;
	private TextView tv_type;
	private RelativeLayout r_leixing;
	private String type;
	private DatePickerDialog dpd = null;
	private PickDialog pd;
	private String accTime = "";
	private LoginConfig loginConfig;
	private DGJApplication dgjApplication;
	private Spinner sp_type;
	private CustomProgressDialog cpd;
	private XMPPConnection connection;
	private ChatManager chatManager;
	private View coView;
	private String commitTime;
	/**
	 * Grantee type labels (family, tenant, other); the first is the default, and each becomes one
	 * PickDialog row whose id is its index.
	 */
	private final String[] arr = { "家人", "租客", "其他" };
	/**
	 * Rows for PickDialog, whose display text is taken from the "name" key passed to its
	 * constructor.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (coView == null) {
			coView = inflater.inflate(R.layout.sq, null);
		}
		ViewGroup parent = (ViewGroup) coView.getParent();
		if (parent != null) {
			parent.removeView(coView);
		}
		coView = inflater.inflate(R.layout.sq, null);
		return coView;
	}

	protected void findView() {
		tv_sq_housename = (TextView) coView.findViewById(R.id.tv_sq_housename);
		commit = (Button) coView.findViewById(R.id.btn_sq_commit);
		apply = (Button) coView.findViewById(R.id.btn_goto_apply);
		im_time = (ImageView) coView.findViewById(R.id.im_time);
		tv_accTime = (TextView) coView.findViewById(R.id.sq_time);
		et_name = (EditText) coView.findViewById(R.id.et_name);
		et_phone = (EditText) coView.findViewById(R.id.et_acc_phonenum);
		r_leixing = (RelativeLayout) coView
				.findViewById(R.id.relativeLayout_sp);
		tv_type = (TextView) coView.findViewById(R.id.tv_sq_type);
	}

	protected void init() {
		dgjApplication = (DGJApplication) getActivity().getApplication();
		loginConfig = dgjApplication.getLoginConfig();

		// Type starts as the first label, so the empty-type check on commit passes even if the
		// user never opens the picker.
		tv_type.setText(arr[0]);
		type = tv_type.getText() + "";
		tv_sq_housename.setText(loginConfig.getDefHouse());

		for (int i = 0; i < arr.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", arr[i]);
			map.put("id", i);
			list.add(map);
		}

		// The shared XMPP connection and its chat manager are fetched once here and used later by
		// AccreditTask to message the grantee.
		connection = XmppConnectionManager.getInstance().getConnection();
		connection.isConnected();
		chatManager = connection.getChatManager();

		r_leixing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
					pd = new PickDialog(getActivity(), "请选择授权人类型", "name",
							new PickDialogListener() {
								@Override
								public void onListItemClick(int position,
										String string, String id) {
									// The picked label replaces both type and the shown text;
									// commit reads the text view again, so the two stay
									// consistent.
									type = string;
									tv_type.setText(type);

								}

								@Override
								public void onCancel() {

								}

							});
					pd.show();
					// The rows are loaded from a zero-delay posted task, which runs only after
					// this click handler and pd.show have returned.
					Handler h = new Handler();
					h.postDelayed(new Runnable() {

						@Override
						public void run() {
							pd.initListViewData(list);

						}

					}, 0);

				}

			}
		});

		im_time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
					Date date = new Date();
					// The picker opens on today's date.
					Calendar calendar = Calendar.getInstance(Locale.CHINA);
					calendar.setTime(date);
					dpd = new DatePickerDialog(getActivity(),
							new DatePickerDialog.OnDateSetListener() {

								@Override
								public void onDateSet(DatePicker view, int year,
										int monthOfYear, int dayOfMonth) {

									// monthOfYear counts from zero, so month index 2 and day 5
									// become "-3-5" after the year; no zero padding is added.
									String date = year + "-"
											+ (monthOfYear + 1) + "-" + dayOfMonth;
									tv_accTime.setText(date);
									accTime = date;

								}
							}, calendar.get(Calendar.YEAR), calendar
									.get(Calendar.MONTH), calendar
									.get(Calendar.DAY_OF_MONTH));

					dpd.show();
				}
			}
		});

		commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {

					// Every value is re-read on each tap; commitTime records the submission
					// moment, and the AccreditTask background request reads these fields.
					String curDate = TimestampTool.getCurrentDate();// 获取系统当前日期
					accName = et_name.getText().toString();
					type = tv_type.getText() + "";
					accPhone = et_phone.getText().toString();
					commitTime = DateUtil.getCurDateStr();
					roomid = loginConfig.getCurrentRoomId();
					String username = loginConfig.getUsername();

					// Checks run in this order and stop at the first failure, each with its own
					// message; accTime is set only by the date picker, so it stays empty until a
					// date is chosen, and a false compareTwoDays result is reported as a date not
					// after today.
					if (type.equals("")) {
						showToast("请选择授权人类型");
					}else if ("".equals(accName)) {
						showToast("请输入被授权人姓名");
					} else if ("".equals(accPhone)) {
						showToast("请输入被授权人手机号");
					}else if ("".equals(accTime)) {
						showToast("请选择授权期限");
					} else if (!TimestampTool.compareTwoDays(curDate, accTime)) {
						showToast("授权期限选择有误，请选择今天之后的日期");
					}else if(accPhone.equals(username)) {
						showToast("对不起，您不能对自己授权");
					} else if (isPhoneVal(accPhone) && validateInternet()) {
						AccreditTask aTask = new AccreditTask();
						aTask.execute();
					}
				}

			}

		});
		apply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {
					Intent i = new Intent(getActivity(), ApplyAuth.class);
					startActivity(i);
					getActivity().overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}

			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Keeps the soft keyboard from opening on its own when this screen's edit fields appear.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// findView must run before init, which sets text and listeners on the views it looks up.
		findView();
		init();
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 
	 * 方法描述:手机号码的合法性
	 */
	private boolean isPhoneVal(String phone) {
		// Only the trimmed length is checked: any 11 characters pass, digits or not, while a
		// 10-character entry fails with a toast.
		boolean isValidate = true;
		if (phone.trim().length() != 11) {
			isValidate = false;
			showToast("请输入正确的手机格式");
		}
		return isValidate;
	}

	/**
	 * 
	 * 方法描述:向被授权人发送授权通知
	 */
	protected void sendMessage(Chat chat) {
		// The notice is a map turned into one JSON text message carrying content, title, room id,
		// send time and an empty file field.
		Map<String, Object> map = new HashMap<String, Object>();
		String curTime = DateUtil.getCurDateStr();
		map.put("content", "您已被授权，祝您生活愉快！");
		map.put("roomid", loginConfig.getCurrentRoomId());
		map.put("title", "授权通过");
		map.put("houseName", "个人信息");
		map.put("file", "");
		map.put("sendTime", curTime);
		map.put("houseName", "个人信息");
		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject = JsonUtil.setJosn(map);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String message = String.valueOf(jsonobject);
		if (!"".equals(message)) {
			try {
				chat.sendMessage(message);
			} catch (XMPPException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Intent i = new Intent();
				i.setAction("reconect_action");
				getActivity().sendBroadcast(i);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the grant built from the fields captured by the commit handler; flag is always "0"
	 * here.
	 */
	class AccreditTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			cpd = CustomProgressDialog.createDialog(getActivity());
			cpd.setMessage("授权中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// 设置Post参数
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair pusername = new BasicNameValuePair("username",
					accPhone);
			NameValuePair pflag = new BasicNameValuePair("flag", "0");
			// time carries the submission moment and effectivetime the chosen end date, both as
			// strings.
			NameValuePair ptime = new BasicNameValuePair("time", commitTime);
			NameValuePair ptype = new BasicNameValuePair("type", type);
			NameValuePair proomid = new BasicNameValuePair("roomid",
					loginConfig.getCurrentRoomId());
			NameValuePair peffectivetime = new BasicNameValuePair(
					"effectivetime", accTime);
			NameValuePair pname = new BasicNameValuePair("name", accName);
			ps.add(pusername);
			ps.add(peffectivetime);
			ps.add(ptype);
			ps.add(pflag);
			ps.add(proomid);
			ps.add(ptime);
			ps.add(pname);
			// 设置URL
			String url = "regControllerApp.do?applyAuthorization";
			return MyHttpClient
					.executeRequest("https://portal.example/" + url, ps);
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before any branch so every outcome, including early returns, closes the
			// dialog; the sentinel strings are tested before JSON parsing.
			cpd.dismiss();
			// 此处根据返回内容判断是否请求成功
			if ("error".equals(result)) {
				showToast("连接服务器异常，请稍后再试");
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(
						R.string.socket_exception_error));
			} else if ("loginout".equals(result)) {
				// 用户被踢下线
				kickUser();
			} else {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					boolean isSuc = Boolean
							.parseBoolean(jsonObj.getString("success"));
					if (!isSuc) {
						String msg = jsonObj.getString("msg");
						// An expired session triggers a re-login instead of a message; the grant
						// is not sent again, so the user must tap commit once more.
						if ("timeout".equals(msg)) {
							GetSessionIdTask gTask = new GetSessionIdTask();
							gTask.execute();
							return;
						}
						showToast(msg);
						return;
					}
					// The chat is opened after the activity is told to finish; the grantee's
					// address is the entered phone number, "@" and the connection's service name.
					showToast("授权成功");
					getActivity().finish();
					Chat chat = chatManager.createChat(accPhone + "@"
							+ connection.getServiceName(), null);
					sendMessage(chat);
				} catch (JSONException e) {
					// A reply that is not JSON shows a parse-failure message and stops; any other
					// exception, including one from chat creation, is only logged.
					showToast(getResources().getString(
							R.string.xml_parser_failed));
					e.printStackTrace();
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Logs in again after a timeout reply; it neither shows a dialog nor repeats AccreditTask.
	 */
	class GetSessionIdTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = "regControllerApp.do?loginforapp";
			return MyHttpClient.executeRequest2("https://portal.example/" + url);
		}

		@Override
		protected void onPostExecute(String result) {
			// 此处根据返回内容判断是否请求成功
			if (result.equals("error")) {
				showToast(getResources().getString(
						R.string.message_server_unavailable));
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(
						R.string.socket_exception_error));
			} else if ("loginout".equals(result)) {
				// 用户被踢下线
				kickUser();
			} else {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					boolean isSuc = Boolean
							.parseBoolean(jsonObj.getString("success"));
					if (!isSuc) {
						String msg = jsonObj.getString("msg");
						if ("timeout".equals(msg)) {
							showToast(getResources().getString(
									R.string.message_server_unavailable));
							return;
						}
						showToast(msg);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached on success and also when the reply fails to parse as JSON, since that
				// exception is only logged.
				Intent i = new Intent();
				i.setAction("reconect_action");
				getActivity().sendBroadcast(i);
				super.onPostExecute(result);
			}
		}
	}
}
