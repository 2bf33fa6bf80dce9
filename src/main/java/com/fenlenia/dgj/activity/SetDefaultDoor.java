/*
 * Shows the user's door locks in four grids and lets them open a lock by tapping it, or edit and
 * save which doors are frequent. One grid holds the frequent doors and has at least five slots;
 * the other three hold the remaining doors of lock types 1, 2 and 3. init parses the door list
 * from the launching intent, splits it by the frequent flag and lock type into shared lists, and
 * binds each list to an adapter. While edit mode is on, the adapters' click handlers move door
 * maps between those lists; while it is off, they call openTheLock. The commit button toggles edit
 * mode and, on save, joins the frequent ids into locks for SaveFrequentLock. When the server
 * reports a session timeout, the open and save tasks start GetSessionTask, which logs in again and
 * then retries the save or asks the user to retry opening.
 */
package com.fenlenia.dgj.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.dgj.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.JsonUtil;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SetDefaultDoor extends ActivitySupport {
	private LinearLayout default_mainlayout,im_back;
	private GridView defaultGv, damenGv, danyuanGv, chekuGv;
	private LinearLayout da_layout, dan_layout, che_layout;
	/**
	 * Set by dispatchTouchEvent when the current gesture has moved more than 120px from its down
	 * point. Every item click handler in both adapters does nothing while it is true, so a scroll
	 * that ends on an icon does not open a lock or move a door.
	 */
	public boolean mIsMoved;
	private Button btn_commit;
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;
	private TextView door_title;
	private CustomProgressDialog cpd;
	/**
	 * Raw door records parsed from the "str" intent extra. Each map is read for the keys frequent,
	 * lockType, id, room_id, deviceNum and lockName. It is only read in init; the grids work from
	 * the copies built from it.
	 */
	private List<HashMap<String, Object>> allList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Backing list of the frequent grid, shared by reference with defaultAdapter. Filled slots
	 * come first from init; slots with an empty "id" are placeholders, and the edit handlers
	 * refill or append them so the list never drops below five entries.
	 */
	private List<HashMap<String, Object>> defaultList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> damenList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> danyuanList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> chekuList = new ArrayList<HashMap<String, Object>>();
	private MyAdapter damenAdapter, danyuanAdapter, chekuAdapter;
	private DefaultMyAdapter defaultAdapter;
	/**
	 * Edit mode flag read by both adapters on every bind and click. It decides whether badges show
	 * and whether a tap moves a door or opens it.
	 */
	public boolean isEdit = false;
	/**
	 * Count of filled slots in defaultList. It rises when a door is added from a type grid and
	 * falls when one is removed. The add handlers refuse to add once it reaches 5, and a save is
	 * refused while it is 0.
	 */
	public int defaultNum = 0;

	/**
	 * The ids sent to the server, each followed by "|". For example, ids 7 and 12 become "7|12|".
	 * It is rebuilt from defaultList on each save press and cleared after a successful or
	 * unchanged save.
	 */
	private String locks = "";
	/**
	 * The frequent ids as loaded in init, in the same "id|" format, so a save press can tell
	 * whether anything changed. It is never updated after init.
	 */
	private String tmplocks = "";
	/**
	 * Static, so it is shared by every instance of this screen; init resets it to false. It
	 * becomes true only after a successful save. onKeyDown then reports result code 100 to the
	 * caller.
	 */
	public static boolean IsEdited = false;
	/**
	 * Time in milliseconds of the last open request that was actually started; openTheLock uses it
	 * for the five-second throttle.
	 */
	private long lastTime = 0;

	private Vibrator vibrator;
	private MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_defaultdoor);
		dgjApplication = getDGJApplication();
		dgjApplication.addActivity(this);
		loginConfig = dgjApplication.getLoginConfig();
		// findView must run before init, because init attaches listeners to the views and sets
		// adapters on the grids it looks up.
		findView();
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Looks up every view the screen uses, once; later code assumes these fields are non-null.
	 */
	protected void findView() {
		default_mainlayout = (LinearLayout) findViewById(R.id.default_mainlayout);
		im_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		door_title = (TextView) findViewById(R.id.door_title_tv);
		da_layout = (LinearLayout) findViewById(R.id.door_damen_layout);
		dan_layout = (LinearLayout) findViewById(R.id.door_danyuan_layout);
		che_layout = (LinearLayout) findViewById(R.id.door_cheku_layout);

		defaultGv = (GridView) findViewById(R.id.door_default_gv);
		damenGv = (GridView) findViewById(R.id.door_damen_gv);
		danyuanGv = (GridView) findViewById(R.id.door_danyuan_gv);
		chekuGv = (GridView) findViewById(R.id.door_cheku_gv);
	}

	/**
	 * Wires the back and commit buttons, then builds the four grid lists from the intent extra,
	 * pads the frequent list to five slots, binds the adapters and hides the sections of the type
	 * grids that start empty.
	 */
	protected void init() {
		
		// Cleared on every creation because the flag is static and could still be true from an
		// earlier instance of this screen.
		IsEdited = false;

		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		im_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignores a second tap that comes too soon after the first, so the screen is not
				// finished twice or the mode toggled twice.
				if (!AndroidTool.isFastDoubleClick()) {
					SetDefaultDoor.this.finish();
					overridePendingTransition(R.anim.from_left_to_right_in,
							R.anim.from_left_to_right_out);
				}
			}
		});

		btn_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AndroidTool.isFastDoubleClick()) {

					// In edit mode the button saves; otherwise it enters edit mode. The label text
					// swaps between the two roles.
					if (isEdit) {

						// rebuild the lock list from scratch on every save attempt
						locks = "";
						// Placeholders have an empty id and are skipped. For example, slots [7,
						// 12, empty, empty, empty] give "7|12|".
						for (int i = 0; i < defaultList.size(); i++) {
							if (!"".equals(defaultList.get(i).get("id"))) {
								locks += defaultList.get(i).get("id") + "|";
								SystemOut("加入常用门,需要替换的是:"
										+ defaultList.get(i).get("text"));
							}
						}

						// An exact string comparison, so the same doors in a different slot order
						// count as a change and are sent. When nothing differs, the screen leaves
						// edit mode locally with no request and refreshes all four grids so the
						// badges disappear.
						if (tmplocks.equals(locks)) {
							locks = "";
							isEdit = false;
							door_title.setText("常用门");
							btn_commit.setText("设置");
							IsEdited = false;
							defaultAdapter.notifyDataSetChanged();
							damenAdapter.notifyDataSetChanged();
							danyuanAdapter.notifyDataSetChanged();
							chekuAdapter.notifyDataSetChanged();
							showToast("您的常用门没做任何修改");
						} else {
							// The save request is only sent with at least one frequent door and a
							// network connection; otherwise the screen stays in edit mode.
							if (defaultNum > 0) {
								if (validateInternet()) {
									SaveFrequentLock sLock = new SaveFrequentLock();
									sLock.execute();
								}
							} else {
								showToast("至少要设置一个常用门！");
							}

						}
					} else {
						// All adapters are refreshed because their getView reads isEdit to show
						// the delete or add badges.
						isEdit = true;
						door_title.setText("点击设置常用门");
						btn_commit.setText("保存");
						defaultAdapter.notifyDataSetChanged();
						damenAdapter.notifyDataSetChanged();
						danyuanAdapter.notifyDataSetChanged();
						chekuAdapter.notifyDataSetChanged();
					}

				}
			}

		});

		// Each frequent record goes to defaultList with the icon for its lock type. Each other
		// record goes to the matching type list. A record whose lockType is not 1, 2 or 3 goes to
		// no grid.
		allList = JsonUtil.getArraylistTwo(getIntent().getStringExtra("str"));
		for (int i = 0; i < allList.size(); i++) {
			// The flag is compared as the string "1"; any other value, including "0", puts the
			// door in a type grid instead.
			if (allList.get(i).get("frequent").toString().equals("1")) {
				if (allList.get(i).get("lockType").toString().equals("1")) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", allList.get(i).get("id").toString());
					map.put("room_id", allList.get(i).get("room_id").toString());
					map.put("deviceNum", allList.get(i).get("deviceNum").toString());
					map.put("lockType", allList.get(i).get("lockType").toString());
					map.put("text", allList.get(i).get("lockName").toString());
					map.put("icon", R.drawable.btn_main_damen);
					defaultList.add(map);
					defaultNum++;
				}
				if (allList.get(i).get("lockType").toString().equals("2")) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", allList.get(i).get("id").toString());
					map.put("room_id", allList.get(i).get("room_id").toString());
					map.put("deviceNum", allList.get(i).get("deviceNum").toString());
					map.put("lockType", allList.get(i).get("lockType").toString());
					map.put("text", allList.get(i).get("lockName").toString());
					map.put("icon", R.drawable.btn_main_danyuanmen);
					defaultList.add(map);
					defaultNum++;
				}
				if (allList.get(i).get("lockType").toString().equals("3")) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", allList.get(i).get("id").toString());
					map.put("room_id", allList.get(i).get("room_id").toString());
					map.put("deviceNum", allList.get(i).get("deviceNum").toString());
					map.put("lockType", allList.get(i).get("lockType").toString());
					map.put("text", allList.get(i).get("lockName").toString());
					map.put("icon", R.drawable.btn_main_chekumen);
					defaultList.add(map);
					defaultNum++;
				}
				// Appended for every frequent record whatever its lockType, so tmplocks can
				// include an id that defaultList does not hold.
				tmplocks += allList.get(i).get("id").toString() + "|";

				SystemOut(i + " 常用门   " + allList.get(i).get("lockName").toString());

			} else {
				// Non-frequent doors keep their type icon and land in the grid for their type.
				if (allList.get(i).get("lockType").toString().equals("1")) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", allList.get(i).get("id").toString());
					map.put("room_id", allList.get(i).get("room_id").toString());
					map.put("deviceNum", allList.get(i).get("deviceNum").toString());
					map.put("lockType", allList.get(i).get("lockType").toString());
					map.put("text", allList.get(i).get("lockName").toString());
					map.put("icon", R.drawable.btn_main_damen);
					damenList.add(map);

				}
				if (allList.get(i).get("lockType").toString().equals("2")) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", allList.get(i).get("id").toString());
					map.put("room_id", allList.get(i).get("room_id").toString());
					map.put("deviceNum", allList.get(i).get("deviceNum").toString());
					map.put("lockType", allList.get(i).get("lockType").toString());
					map.put("text", allList.get(i).get("lockName").toString());
					map.put("icon", R.drawable.btn_main_danyuanmen);
					danyuanList.add(map);

				}
				if (allList.get(i).get("lockType").toString().equals("3")) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", allList.get(i).get("id").toString());
					map.put("room_id", allList.get(i).get("room_id").toString());
					map.put("deviceNum", allList.get(i).get("deviceNum").toString());
					map.put("lockType", allList.get(i).get("lockType").toString());
					map.put("text", allList.get(i).get("lockName").toString());
					map.put("icon", R.drawable.btn_main_chekumen);
					chekuList.add(map);

				}
				SystemOut(i + " 备用门   " + allList.get(i).get("lockName").toString());
			}
		}

		// Pads with placeholder maps whose id is empty, so the grid always shows five slots. For
		// example, two frequent doors give three placeholders; six frequent doors give none, and
		// the list stays at six.
		if (defaultList.size() < 5) {
			for (int i = defaultList.size(); i < 5; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", "");
				map.put("room_id", "");
				map.put("deviceNum", "");
				map.put("lockType", "");
				map.put("text", "");
				map.put("icon", R.drawable.pic_gate_new);
				defaultList.add(map);
			}
		}

		// Each adapter holds the same list object as the field, so the click handlers edit these
		// fields directly and only need notifyDataSetChanged afterwards.
		defaultAdapter = new DefaultMyAdapter(SetDefaultDoor.this, defaultList);
		defaultGv.setAdapter(defaultAdapter);

		damenAdapter = new MyAdapter(SetDefaultDoor.this, damenList);
		damenGv.setAdapter(damenAdapter);

		danyuanAdapter = new MyAdapter(SetDefaultDoor.this, danyuanList);
		danyuanGv.setAdapter(danyuanAdapter);

		chekuAdapter = new MyAdapter(SetDefaultDoor.this, chekuList);
		chekuGv.setAdapter(chekuAdapter);

		// A type section with no doors is hidden. The edit handlers show it again when a door is
		// moved back into it, and hide it when its last door leaves.
		if (damenList.size() == 0) {
			da_layout.setVisibility(View.GONE);
		}
		if (danyuanList.size() == 0) {
			dan_layout.setVisibility(View.GONE);
		}
		if (chekuList.size() == 0) {
			che_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Touch coordinates are kept as fields so the move check can compare each new position against
	 * the down point.
	 */
	private float mLastMotionX = 0, mLastMotionY = 0;
	private float x = 0, y = 0;
	private long lastDownTime = 0, eventTime = 0;

	/**
	 * Watches every touch before the views get it, to decide whether the gesture is a drag. It
	 * only records state and always passes the event on, so scrolling and clicks still work.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsMoved = false;
			// Coordinates are truncated to whole pixels before being compared with the 120px
			// threshold.
			mLastMotionX = (int) ev.getX();
			mLastMotionY = (int) ev.getY();
			lastDownTime = ev.getDownTime();
			break;
		case MotionEvent.ACTION_MOVE:
			x = (int) ev.getX();
			y = (int) ev.getY();
			// a move of more than 120px counts as a drag, so item clicks are ignored
			if (Math.abs(mLastMotionX - x) > 120 || Math.abs(mLastMotionY - y) > 120) {
				mIsMoved = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			x = (int) ev.getX();
			y = (int) ev.getY();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Starts an open request unless the lock power is "0" or the last request started under five
	 * seconds ago. Every caller in this class passes "1", so the disabled branch is not reached
	 * from here.
	 */
	protected void openTheLock(String deviceNum, String lockPower, String roomid) {
		if (lockPower.equals("0")) {
			showToast("对不起，你当前开门权限被禁用，请到物业中心咨询", 2000);
		} else {
			// For example, a tap 3000 ms after the last started request is refused with a toast,
			// while one after 6000 ms goes through.
			if (System.currentTimeMillis() - lastTime > 5000) {
				if (validateInternet()) {
					// The time is recorded only once the request will really be sent, so a tap
					// refused by the connection check does not start the five-second wait.
					lastTime = System.currentTimeMillis();
					OpenLockTask oTask = new OpenLockTask();
					oTask.execute(deviceNum, roomid);
				}
			} else {
				showToast("开门操作太过频繁，请几秒后重试", 2000);
			}
		}
	}

	/**
	 * Sends one open-lock request on a background thread and reports the result with a toast, a
	 * sound and a short vibration. It takes deviceNum then room id as its two parameters.
	 */
	class OpenLockTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			cpd = null;
			cpd = CustomProgressDialog.createDialog(SetDefaultDoor.this);
			cpd.setMessage("开门中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Both parameters are required, in this order; fewer than two raises an index
			// exception on the worker thread.
			String deviceNum = params[0];
			String roomid = params[1];
			System.out.println("当前房间id = " + roomid);
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			String username = loginConfig.getUsername();
			String cellid = loginConfig.getCurrentCellId();
			NameValuePair pusername = new BasicNameValuePair("username", username);
			NameValuePair pdeviceNum = new BasicNameValuePair("deviceNum", deviceNum);
			NameValuePair proomid = new BasicNameValuePair("roomid", roomid);
			NameValuePair pcellid = new BasicNameValuePair("menuid", cellid);
			ps.add(pusername);
			ps.add(pdeviceNum);
			ps.add(proomid);
			ps.add(pcellid);
			String url = "LockForApp.do?openClockByDeviceNum";
			// Returns the response body, or one of the marker strings checked in onPostExecute.
			return MyHttpClient.executeRequest("https://server.example/" + url, ps);
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is dismissed before anything else, so it closes whatever the
			// outcome.
			cpd.dismiss();

			// Markers from MyHttpClient are checked before any JSON parsing: "error",
			// "requestouttime" and "outtime" show a message, and "loginout" signs the user out.
			// Anything else is parsed as a JSON object with a string "success" field.
			if ("error".equals(result)) {
				showToast("连接服务器异常，请稍后再试");
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(R.string.socket_exception_error));
			} else if ("loginout".equals(result)) {
				kickUser();
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if (!isSuc) {
						String msg = jsonObj.getString("msg");
						// On a session timeout the app logs in again with flag "1"; GetSessionTask
						// then only asks the user to tap again and does not repeat the open.
						if ("timeout".equals(msg)) {
							GetSessionTask gTask = new GetSessionTask();
							gTask.execute("1");
							return;
						} else {
							showToast(msg);
							playMusic(R.raw.fail);
							vibrator.vibrate(50);
						}
					} else {
						playMusic(R.raw.ring);
						vibrator.vibrate(50);
						showToast("门开了");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A body that is not valid JSON is caught and only logged, so the user gets no
				// message in that case.
				super.onPostExecute(result);
			}
		}

	}

	/**
	 * Records which task asked for a new session: "0" for a save, "1" for an open. GetSessionTask
	 * writes it on its worker thread and reads it in onPostExecute.
	 */
	private String falg = "";

	/**
	 * Logs in again with the stored imei, username and password from LoginConfig. On success it
	 * either repeats the save or asks the user to retry the open, and then sends the
	 * "reconect_action" broadcast.
	 */
	class GetSessionTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// The single parameter is required and must be "0" or "1"; any other value logs in
			// without a follow-up action.
			falg = params[0];
			loginConfig = dgjApplication.getLoginConfig();
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair pimei = new BasicNameValuePair("imei", loginConfig.getImei());
			NameValuePair pusername = new BasicNameValuePair("username", loginConfig.getUsername());
			NameValuePair ppwd = new BasicNameValuePair("password", loginConfig.getPassword());
			ps.add(pimei);
			ps.add(pusername);
			ps.add(ppwd);
			String url = "regControllerApp.do?loginforapp";
			return MyHttpClient.executeRequest("https://server.example/" + url, ps);
		}

		@Override
		protected void onPostExecute(String result) {
			// Unlike the other tasks, this one has no progress dialog to dismiss and checks only
			// the "error" and "outtime" markers.
			if (result.equals("error")) {
				Toast.makeText(context, "连接服务器异常，请稍后再试", Toast.LENGTH_LONG).show();
			} else if ("outtime".equals(result)) {
				Toast.makeText(context, "网络异常，访问数据超时", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if (!isSuc) {
						String msg = jsonObj.getString("msg");
						if ("timeout".equals(msg)) {
							showToast("连接服务器异常，请稍后再试");
						} else {
							showToast(msg);
						}
						// A rejected login returns here, so the broadcast below is sent only after
						// a successful login or a JSON parse failure.
						return;
					} else {
						// A save retry re-sends the current locks value, which is still set
						// because a timeout does not clear it.
						if (falg.equals("0")) {
							if (validateInternet()) {
								SaveFrequentLock sLock = new SaveFrequentLock();
								sLock.execute();
							}

						} else if (falg.equals("1")) {
							showToast("可能由于网络原因开锁失败，请重试！");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Sent after a successful login and also after a parse failure, since the catch
				// falls through to here.
				Intent i = new Intent();
				i.setAction("reconect_action");
				context.sendBroadcast(i);

				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Sends the locks string built by the commit button. On success it leaves edit mode, sets
	 * IsEdited, reports result code 100 to the caller when the "flag" extra matches, and closes
	 * the screen.
	 */
	class SaveFrequentLock extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			cpd = CustomProgressDialog.createDialog(SetDefaultDoor.this);
			cpd.setMessage("保存设置...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			String username = loginConfig.getUsername();
			String cellid = loginConfig.getCurrentCellId();
			NameValuePair pusername = new BasicNameValuePair("username", username);
			// Reads the field at send time, so locks must be filled before execute; the commit
			// handler and the retry in GetSessionTask both keep that order.
			NameValuePair plocks = new BasicNameValuePair("locks", locks);
			NameValuePair pcellid = new BasicNameValuePair("menuid", cellid);
			ps.add(pusername);
			ps.add(plocks);
			ps.add(pcellid);
			String url = "LockForApp.do?saveFrequentLock";
			return MyHttpClient.executeRequest("https://server.example/" + url, ps);
		}

		@Override
		protected void onPostExecute(String result) {
			cpd.dismiss();
			if ("error".equals(result)) {
				showToast("连接服务器异常，请稍后再试");
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(R.string.socket_exception_error));
			} else if ("loginout".equals(result)) {
				kickUser();
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
					if (!isSuc) {
						String msg = jsonObj.getString("msg");
						// On a session timeout the save is handed to GetSessionTask with "0",
						// which repeats it after logging in; the dialog is already dismissed, and
						// the retry shows a new one.
						if ("timeout".equals(msg)) {
							GetSessionTask gTask = new GetSessionTask();
							gTask.execute("0");
							return;
						} else {
							showToast(msg);
						}
					} else {
						// Resets to view mode first, so the grids lose their badges even though
						// the screen is finished right after.
						locks = "";
						isEdit = false;
						door_title.setText("常用门");

						btn_commit.setText("设置");

						// Tells onKeyDown that a save happened, in case the screen is still open
						// when back is pressed.
						IsEdited = true;
						defaultAdapter.notifyDataSetChanged();
						damenAdapter.notifyDataSetChanged();
						danyuanAdapter.notifyDataSetChanged();
						chekuAdapter.notifyDataSetChanged();
						showToast("设置成功，大管家为您服务！");
						
						// The "flag" extra must be present, since it is dereferenced here. Only
						// the values "HomeFragment" and "ChatActivity" set a result; any other
						// caller gets no result code.
						if (getIntent().getStringExtra("flag").equals("HomeFragment")) {
							Intent i = new Intent(SetDefaultDoor.this,MyMainActivity.class);
							setResult(100, i);
						}
						if (getIntent().getStringExtra("flag").equals("ChatActivity")) {
							setResult(100, new Intent());
						}
						
						// Finishing here ends the activity after a successful save, so the caller
						// reads the result right away.
						finish();
						overridePendingTransition(R.anim.from_left_to_right_in,
								R.anim.from_left_to_right_out);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}

	}

	/**
	 * Each call creates a new MediaPlayer for the given raw resource, starts it and overwrites the
	 * player field with it.
	 */
	protected void playMusic(int id) {
		player = MediaPlayer.create(this, id);
		player.start();
	}

	/**
	 * Binds the frequent-door slots. In edit mode, tapping a filled slot moves its door back to
	 * the grid for its type and puts a placeholder at the end of the list. Otherwise, tapping a
	 * filled slot opens its lock.
	 */
	class DefaultMyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;
		private List<HashMap<String, Object>> myList;

		DefaultMyAdapter(Context context, List<HashMap<String, Object>> list) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
			myList = list;
		}

		@Override
		public int getCount() {
			return myList.size();
		}

		@Override
		public Object getItem(int item) {
			// Returns the position itself rather than the map; the shown code never calls it.
			return item;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		/**
		 * Reuses row views through the ViewHolder tag, but attaches new listeners on every bind,
		 * so each listener captures the position it was last bound to.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.defaultdoor_item, null);
				holder.doorImg = (ImageView) convertView.findViewById(R.id.door_default_img);
				holder.nameTv = (TextView) convertView.findViewById(R.id.door_default_tv);
				holder.deleteImg = (ImageView) convertView
						.findViewById(R.id.door_default_delete_img);
				holder.deleteImg.setImageResource(R.drawable.ic_delete);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.doorImg.setImageResource((Integer) myList.get(position).get("icon"));
			holder.nameTv.setText(myList.get(position).get("text").toString());
			// The delete badge shows only in edit mode and only on filled slots, so placeholders
			// never show it.
			if (isEdit && !"".equals(myList.get(position).get("id").toString())) {
				holder.deleteImg.setVisibility(View.VISIBLE);
			} else {
				holder.deleteImg.setVisibility(View.GONE);
			}

			// In edit mode, the door goes back to the list for its type and that section is made
			// visible. The removal and placeholder step below runs only for a filled slot while
			// defaultNum is positive.
			holder.doorImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mIsMoved) {
						if (isEdit) {

							// The three type checks are separate ifs, not else-ifs; exactly one
							// matches for a door of type 1, 2 or 3. A placeholder, whose lockType
							// is empty, matches none.
							if (myList.get(position).get("lockType").toString().equals("1")) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("id", myList.get(position).get("id").toString());
								map.put("room_id", myList.get(position).get("room_id").toString());
								map.put("deviceNum", myList.get(position).get("deviceNum")
										.toString());
								map.put("lockType", myList.get(position).get("lockType")
										.toString());
								map.put("text", myList.get(position).get("text").toString());
								map.put("icon", R.drawable.btn_main_damen);

								damenList.add(map);
								if (damenList.size() > 0) {
									da_layout.setVisibility(View.VISIBLE);
								}
							}

							if (myList.get(position).get("lockType").toString().equals("2")) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("id", myList.get(position).get("id").toString());
								map.put("room_id", myList.get(position).get("room_id").toString());
								map.put("deviceNum", myList.get(position).get("deviceNum")
										.toString());
								map.put("lockType", myList.get(position).get("lockType")
										.toString());
								map.put("text", myList.get(position).get("text").toString());
								map.put("icon", R.drawable.btn_main_danyuanmen);

								danyuanList.add(map);
								if (danyuanList.size() > 0) {
									dan_layout.setVisibility(View.VISIBLE);
								}
							}

							if (myList.get(position).get("lockType").toString().equals("3")) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("id", myList.get(position).get("id").toString());
								map.put("room_id", myList.get(position).get("room_id").toString());
								map.put("deviceNum", myList.get(position).get("deviceNum")
										.toString());
								map.put("lockType", myList.get(position).get("lockType")
										.toString());
								map.put("text", myList.get(position).get("text").toString());
								map.put("icon", R.drawable.btn_main_chekumen);

								chekuList.add(map);
								if (chekuList.size() > 0) {
									che_layout.setVisibility(View.VISIBLE);
								}
							}

							if (defaultNum > 0) {
								if (!myList.get(position).get("id").toString().equals("")) {
									defaultNum--;
									// myList is defaultList here, so this removes the first map
									// equal to the tapped one. HashMap equality compares every
									// entry, not identity.
									defaultList.remove(myList.get(position));

									// A fresh placeholder is appended at the end rather than put
									// in the freed slot, so the remaining doors shift left. For
									// example, removing slot 1 of [A, B, C, empty, empty] gives
									// [A, C, empty, empty, empty].
									HashMap<String, Object> mapd = new HashMap<String, Object>();
									mapd.put("id", "");
									mapd.put("room_id", "");
									mapd.put("deviceNum", "");
									mapd.put("lockType", "");
									mapd.put("text", "");
									mapd.put("icon", R.drawable.pic_gate_new);
									defaultList.add(mapd);

									defaultAdapter.notifyDataSetChanged();
									damenAdapter.notifyDataSetChanged();
									danyuanAdapter.notifyDataSetChanged();
									chekuAdapter.notifyDataSetChanged();
								}
							}
							System.out.println("defaultNum = " + defaultNum);
						} else {
							// Outside edit mode only a filled slot with a device number starts an
							// open; placeholder taps do nothing.
							if (!myList.get(position).get("id").toString().equals("")) {
								if (!myList.get(position).get("deviceNum").toString().equals("")) {
									openTheLock(myList.get(position).get("deviceNum").toString(),
											"1", myList.get(position).get("room_id").toString());
								}

							}
						}
					}
				}
			});

			// The delete badge runs the same steps as tapping the door icon, so either target
			// removes the door in edit mode.
			holder.deleteImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mIsMoved) {
						if (isEdit) {

							if (myList.get(position).get("lockType").toString().equals("1")) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("id", myList.get(position).get("id").toString());
								map.put("room_id", myList.get(position).get("room_id").toString());
								map.put("deviceNum", myList.get(position).get("deviceNum")
										.toString());
								map.put("lockType", myList.get(position).get("lockType")
										.toString());
								map.put("text", myList.get(position).get("text").toString());
								map.put("icon", R.drawable.btn_main_damen);

								damenList.add(map);
								if (damenList.size() > 0) {
									da_layout.setVisibility(View.VISIBLE);
								}
							}

							if (myList.get(position).get("lockType").toString().equals("2")) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("id", myList.get(position).get("id").toString());
								map.put("room_id", myList.get(position).get("room_id").toString());
								map.put("deviceNum", myList.get(position).get("deviceNum")
										.toString());
								map.put("lockType", myList.get(position).get("lockType")
										.toString());
								map.put("text", myList.get(position).get("text").toString());
								map.put("icon", R.drawable.btn_main_danyuanmen);

								danyuanList.add(map);
								if (danyuanList.size() > 0) {
									dan_layout.setVisibility(View.VISIBLE);
								}
							}

							if (myList.get(position).get("lockType").toString().equals("3")) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("id", myList.get(position).get("id").toString());
								map.put("room_id", myList.get(position).get("room_id").toString());
								map.put("deviceNum", myList.get(position).get("deviceNum")
										.toString());
								map.put("lockType", myList.get(position).get("lockType")
										.toString());
								map.put("text", myList.get(position).get("text").toString());
								map.put("icon", R.drawable.btn_main_chekumen);

								chekuList.add(map);
								if (chekuList.size() > 0) {
									che_layout.setVisibility(View.VISIBLE);
								}
							}

							if (defaultNum > 0) {
								if (!myList.get(position).get("id").toString().equals("")) {
									defaultNum--;
									defaultList.remove(myList.get(position));

									HashMap<String, Object> mapd = new HashMap<String, Object>();
									mapd.put("id", "");
									mapd.put("room_id", "");
									mapd.put("deviceNum", "");
									mapd.put("lockType", "");
									mapd.put("text", "");
									mapd.put("icon", R.drawable.pic_gate_new);
									defaultList.add(mapd);

									defaultAdapter.notifyDataSetChanged();
									damenAdapter.notifyDataSetChanged();
									danyuanAdapter.notifyDataSetChanged();
									chekuAdapter.notifyDataSetChanged();
								}
							}
							System.out.println("defaultNum = " + defaultNum);
						} else {
							if (!myList.get(position).get("id").toString().equals("")) {
								if (!myList.get(position).get("deviceNum").toString().equals("")) {
									openTheLock(myList.get(position).get("deviceNum").toString(),
											"1", myList.get(position).get("room_id").toString());
								}

							}
						}
					}
				}
			});

			return convertView;
		}

		private class ViewHolder {
			ImageView doorImg;
			TextView nameTv;
			ImageView deleteImg;
		}
	}

	/**
	 * Binds one type grid. In edit mode, tapping a door moves it into the first empty frequent
	 * slot, up to five frequent doors. Otherwise, tapping it opens its lock.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;
		private List<HashMap<String, Object>> myList;

		MyAdapter(Context context, List<HashMap<String, Object>> list) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
			myList = list;
		}

		@Override
		public int getCount() {
			return myList.size();
		}

		@Override
		public Object getItem(int item) {
			return item;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.defaultdoor_item, null);
				holder.doorImg = (ImageView) convertView.findViewById(R.id.door_default_img);
				holder.nameTv = (TextView) convertView.findViewById(R.id.door_default_tv);
				holder.addImg = (ImageView) convertView.findViewById(R.id.door_default_delete_img);
				// The same row layout as the frequent grid, with the badge image switched to the
				// add icon.
				holder.addImg.setImageResource(R.drawable.ic_add);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.doorImg.setImageResource((Integer) myList.get(position).get("icon"));
			holder.nameTv.setText(myList.get(position).get("text").toString());

			// Unlike the frequent grid, every door here shows the add badge in edit mode.
			if (isEdit) {
				holder.addImg.setVisibility(View.VISIBLE);
			} else {
				holder.addImg.setVisibility(View.GONE);
			}

			holder.doorImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mIsMoved) {
						if (isEdit) {
							// Refuses to add once five slots are filled. A list that started with
							// more than five frequent doors also blocks every add until doors are
							// removed.
							if (defaultNum < 5) {
								if (myList.get(position).get("lockType").toString().equals("1")) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("id", myList.get(position).get("id").toString());
									map.put("room_id", myList.get(position).get("room_id")
											.toString());
									map.put("deviceNum", myList.get(position).get("deviceNum")
											.toString());
									map.put("lockType", myList.get(position).get("lockType")
											.toString());
									map.put("text", myList.get(position).get("text").toString());
									map.put("icon", R.drawable.btn_main_damen);

									// Removal works by content equality: the rebuilt map carries
									// the same keys, values and type icon as the entry built in
									// init or by the frequent grid.
									damenList.remove(map);
									// Replaces the first placeholder in place. For example, [A, B,
									// empty, empty, empty] with defaultNum 2 becomes [A, B, C,
									// empty, empty] with defaultNum 3.
									for (int i = 0; i < defaultList.size(); i++) {
										if ("".equals(defaultList.get(i).get("id").toString())) {
											defaultList.remove(i);
											defaultList.add(i, map);
											defaultNum++;
											break;
										}
									}
									if (damenList.size() == 0) {
										da_layout.setVisibility(View.GONE);
									}

									defaultAdapter.notifyDataSetChanged();
									damenAdapter.notifyDataSetChanged();
									// Returns after the matching type, so only one branch runs per
									// tap and only the two affected grids are refreshed.
									return;
								}

								if (myList.get(position).get("lockType").toString().equals("2")) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("id", myList.get(position).get("id").toString());
									map.put("room_id", myList.get(position).get("room_id")
											.toString());
									map.put("deviceNum", myList.get(position).get("deviceNum")
											.toString());
									map.put("lockType", myList.get(position).get("lockType")
											.toString());
									map.put("text", myList.get(position).get("text").toString());
									map.put("icon", R.drawable.btn_main_danyuanmen);

									danyuanList.remove(map);
									for (int i = 0; i < defaultList.size(); i++) {
										if ("".equals(defaultList.get(i).get("id").toString())) {
											defaultList.remove(i);
											defaultList.add(i, map);
											defaultNum++;
											break;
										}
									}
									if (danyuanList.size() == 0) {
										dan_layout.setVisibility(View.GONE);
									}
									defaultAdapter.notifyDataSetChanged();
									danyuanAdapter.notifyDataSetChanged();
									return;
								}

								if (myList.get(position).get("lockType").toString().equals("3")) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("id", myList.get(position).get("id").toString());
									map.put("room_id", myList.get(position).get("room_id")
											.toString());
									map.put("deviceNum", myList.get(position).get("deviceNum")
											.toString());
									map.put("lockType", myList.get(position).get("lockType")
											.toString());
									map.put("text", myList.get(position).get("text").toString());
									map.put("icon", R.drawable.btn_main_chekumen);

									chekuList.remove(map);
									for (int i = 0; i < defaultList.size(); i++) {
										if ("".equals(defaultList.get(i).get("id").toString())) {
											defaultList.remove(i);
											defaultList.add(i, map);
											defaultNum++;
											break;
										}
									}
									if (chekuList.size() == 0) {
										che_layout.setVisibility(View.GONE);
									}
									defaultAdapter.notifyDataSetChanged();
									chekuAdapter.notifyDataSetChanged();
									return;
								}

							} else {
								showToast("常用门已经上限，无法添加");
							}

						} else {
							// Unlike the frequent grid, this does not check for an empty device
							// number before opening.
							openTheLock(myList.get(position).get("deviceNum").toString(), "1",
									myList.get(position).get("room_id").toString());
						}
					}
				}
			});

			// The add badge repeats the door icon's behaviour, so either target moves the door in
			// edit mode.
			holder.addImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mIsMoved) {
						if (isEdit) {
							if (defaultNum < 5) {
								if (myList.get(position).get("lockType").toString().equals("1")) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("id", myList.get(position).get("id").toString());
									map.put("room_id", myList.get(position).get("room_id")
											.toString());
									map.put("deviceNum", myList.get(position).get("deviceNum")
											.toString());
									map.put("lockType", myList.get(position).get("lockType")
											.toString());
									map.put("text", myList.get(position).get("text").toString());
									map.put("icon", R.drawable.btn_main_damen);

									damenList.remove(map);
									for (int i = 0; i < defaultList.size(); i++) {
										if ("".equals(defaultList.get(i).get("id").toString())) {
											defaultList.remove(i);
											defaultList.add(i, map);
											defaultNum++;
											break;
										}
									}
									if (damenList.size() == 0) {
										da_layout.setVisibility(View.GONE);
									}
									defaultAdapter.notifyDataSetChanged();
									damenAdapter.notifyDataSetChanged();
									return;
								}

								if (myList.get(position).get("lockType").toString().equals("2")) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("id", myList.get(position).get("id").toString());
									map.put("room_id", myList.get(position).get("room_id")
											.toString());
									map.put("deviceNum", myList.get(position).get("deviceNum")
											.toString());
									map.put("lockType", myList.get(position).get("lockType")
											.toString());
									map.put("text", myList.get(position).get("text").toString());
									map.put("icon", R.drawable.btn_main_danyuanmen);

									danyuanList.remove(map);
									for (int i = 0; i < defaultList.size(); i++) {
										if ("".equals(defaultList.get(i).get("id").toString())) {
											defaultList.remove(i);
											defaultList.add(i, map);
											defaultNum++;
											break;
										}
									}
									if (danyuanList.size() == 0) {
										dan_layout.setVisibility(View.GONE);
									}
									defaultAdapter.notifyDataSetChanged();
									danyuanAdapter.notifyDataSetChanged();
									return;
								}

								if (myList.get(position).get("lockType").toString().equals("3")) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("id", myList.get(position).get("id").toString());
									map.put("room_id", myList.get(position).get("room_id")
											.toString());
									map.put("deviceNum", myList.get(position).get("deviceNum")
											.toString());
									map.put("lockType", myList.get(position).get("lockType")
											.toString());
									map.put("text", myList.get(position).get("text").toString());
									map.put("icon", R.drawable.btn_main_chekumen);

									chekuList.remove(map);
									for (int i = 0; i < defaultList.size(); i++) {
										if ("".equals(defaultList.get(i).get("id").toString())) {
											defaultList.remove(i);
											defaultList.add(i, map);
											defaultNum++;
											break;
										}
									}
									if (chekuList.size() == 0) {
										che_layout.setVisibility(View.GONE);
									}
									defaultAdapter.notifyDataSetChanged();
									chekuAdapter.notifyDataSetChanged();
									return;
								}

							} else {
								showToast("常用门已经上限，无法添加");
							}

						} else {
							openTheLock(myList.get(position).get("deviceNum").toString(), "1",
									myList.get(position).get("room_id").toString());
						}

					}
				}
			});

			return convertView;
		}

		private class ViewHolder {
			ImageView doorImg;
			TextView nameTv;
			ImageView addImg;
		}
	}

	/**
	 * Back closes the screen with the same slide animation as the back button. It first reports
	 * result code 100 to the caller if a save succeeded, using the same "flag" rules as
	 * SaveFrequentLock.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Because the flag is static and reset in init, it reflects only saves made since this
			// screen was created.
			if (IsEdited) {
				if (getIntent().getStringExtra("flag").equals("HomeFragment")) {
					Intent i = new Intent(this,MyMainActivity.class);
					setResult(100, i);
				}
				if (getIntent().getStringExtra("flag").equals("ChatActivity")) {
					setResult(100, new Intent());
				}
				
				finish();
				overridePendingTransition(R.anim.from_left_to_right_in,
						 R.anim.from_left_to_right_out);
			} else {
				finish();
				overridePendingTransition(R.anim.from_left_to_right_in,
						R.anim.from_left_to_right_out);
			}

			// Returning false after finishing leaves the back key unhandled by this method; the
			// screen is already closing either way.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
}
