/*
 * Runs the home screen: a three-page banner that turns every four seconds with dot indicators, a
 * header showing the current cell name, and buttons for login, cell choice, repair, bills, smart
 * home and a one-tap door unlock. On creation it reads LoginConfig from the application. If the
 * user is online, GetCellTask picks a cell when none is set and then chains into GetLocksTask,
 * which fills allTheLists and allListStr. The lock button turns that list into commonLists through
 * initData and shows it as a circular popup menu, whose items start OpenLockTask. onActivityResult
 * compares currCellid and SetDefaultDoor.IsEdited to decide whether the lock list must be fetched
 * again.
 */
package com.fenlenia.dgj.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.dgj.activity.BillList;
import com.fenlenia.dgj.activity.CellList;
import com.fenlenia.dgj.activity.Login;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.SetDefaultDoor;
import com.fenlenia.dgj.activity.WYbaoxiuActivity;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.furniture.SmartHome;
import com.fenlenia.dgj.ui.CircleMenuLayout;
import com.fenlenia.dgj.ui.MyViewPager;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.JsonUtil;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "HomeFragment";

	private ImageButton im_baoxiu, im_jiaofei, im_zhineng, img_lock;
	private TextView tv_main_cell, menuText;
	private ImageView im_refresh, image;
	private MediaPlayer player;
	private MessageFragment messageFragment = null;
	private LianxirenFragment lianxirenFragment = null;
	private MyCenterFragment mycenterFragment = null;
	private long exitTime = 0;
	/**
	 * Records which popup action opened another screen: 1 means the menu's more-settings item
	 * opened SetDefaultDoor, and 2 means the centre opened CellList. GetLocksTask reads it to
	 * decide how to refresh a popup that is still showing; init sets it back to 0.
	 */
	private int isCpd = 0;
	private String cellName = "";
	/**
	 * Copied from LoginConfig in init and written back unchanged when GetCellTask stores the
	 * chosen cell.
	 */
	private String roomids = "";
	private Vibrator vibrator;
	private PopupWindow popupWindow;
	private LoginConfig loginConfig;
	private String[] rooms;
	private DGJApplication dgjApplication;
	private CircleMenuLayout mCircleMenuLayout;
	/**
	 * Progress dialog created by OpenLockTask and dismissed in its onPostExecute; GetLocksTask
	 * dismisses it too when it is not null.
	 */
	private CustomProgressDialog cpd;
	private String cellid;
	/**
	 * Raw JSON array text of the current cell's locks, kept so it can be passed to SetDefaultDoor
	 * as the "str" extra.
	 */
	private String allListStr;

	private MyViewPager view_pager; // 页面视图
	/**
	 * Shared by the ViewPagerTask thread, which advances it, by the handler, which shows it, and
	 * by MyListener, which syncs it to a page the user swiped to.
	 */
	private int currentItem; // 当前页面
	private View indicatorView;
	/**
	 * Created in onResume only when null, and stopped and set to null in onPause, so at most one
	 * rotation thread is held at a time.
	 */
	private ViewPagerTask th1;
	/**
	 * One dot per banner page, so its length of 3 must match the pages added in init and the loop
	 * bound in initInditor.
	 */
	private ImageView[] indicator_imgs = new ImageView[3];
	String urls[] = {
			"http://imgs.soufun.com/viewimage/news/2011_01/19/house/1295402497670_000/240x240.jpg",
			"http://www.lotour.com/member/images/03082881/origPic/08071402124840480.jpg",
			"http://imgs.soufun.com/viewimage/news/2014_06/24/news/1403579769017_000/240x240.jpg",
			"http://imgs.soufun.com/viewimage/news/2014_05/20/house/1400556869090_000/240x240.jpg" };

	/**
	 * Time in milliseconds of the last lock request that was actually sent, used by openTheLock to
	 * allow one request per 5 seconds.
	 */
	private long lastTime = 0;
	/** 全部门禁 */
	private List<HashMap<String, Object>> allTheLists = new ArrayList<HashMap<String, Object>>();
	/** 常用门禁 */
	private List<HashMap<String, Object>> commonLists = new ArrayList<HashMap<String, Object>>();
	/**
	 * Current cell id saved just before CellList or SetDefaultDoor is opened; onActivityResult
	 * compares it with the new value to skip a fetch when the cell has not changed.
	 */
	private String currCellid = "";

	/**
	 * Fetches the application and LoginConfig before findView and init, because init reads
	 * loginConfig at once to fill the header and choose which request to start.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ToastUtils
				.system_out("==============================HomeFragment===="
						+ "onCreateView========");
		View rootView = inflater.inflate(R.layout.activity_home, container,
				false);
		dgjApplication = (DGJApplication) getActivity().getApplication();
		loginConfig = dgjApplication.getLoginConfig();

		findView(rootView);
		init();

		return rootView;
	}

	protected void findView(View view) {
		indicatorView = view.findViewById(R.id.indicator);
		tv_main_cell = (TextView) view.findViewById(R.id.tv_main_housename);
		im_refresh = (ImageView) view.findViewById(R.id.btn_main_refresh);
		im_zhineng = (ImageButton) view.findViewById(R.id.im_main_zhineng);
		im_baoxiu = (ImageButton) view.findViewById(R.id.im_main_baoxiu);
		im_jiaofei = (ImageButton) view.findViewById(R.id.im_main_jiaofei);
		img_lock = (ImageButton) view.findViewById(R.id.im_main_lock);
		view_pager = (MyViewPager) view.findViewById(R.id.vp);
	}

	protected void init() {
		vibrator = (Vibrator) getActivity().getSystemService(
				Context.VIBRATOR_SERVICE);

		// 将要分页显示的View装入数组中
		LayoutInflater mLi = getActivity().getLayoutInflater();
		View view1 = mLi.inflate(R.layout.pageitem1, null);
		View view2 = mLi.inflate(R.layout.pageitem2, null);
		View view3 = mLi.inflate(R.layout.pageitem3, null);
		final List<View> pageList = new ArrayList<View>();
		pageList.add(view1);
		pageList.add(view2);
		pageList.add(view3);

		// 填充ViewPager的数据适配器
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return pageList.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(pageList.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pageList.get(position));
				return pageList.get(position);
			}
		};

		view_pager.setAdapter(mPagerAdapter);
		view_pager.setOnPageChangeListener(new MyListener());
		// Must run after findView, because it adds its dots to indicatorView.
		initIndicator();
		roomids = loginConfig.getRoomids();

		tv_main_cell.setOnClickListener(this);
		im_refresh.setOnClickListener(this);
		im_zhineng.setOnClickListener(this);
		im_baoxiu.setOnClickListener(this);
		im_jiaofei.setOnClickListener(this);
		img_lock.setOnClickListener(this);

		// The room id string is only split when it is not empty; the regex escape is needed
		// because a bare | means alternation, so "12|34" gives {"12","34"}.
		if (!"".equals(loginConfig.getRoomids()))
			rooms = loginConfig.getRoomids().split("\\|");
		if ("".equals(loginConfig.getCellname())) {
			tv_main_cell.setText("大管家");
		} else {
			tv_main_cell.setText(loginConfig.getCellname());
		}
		if (loginConfig.isOnline()) {
			isCpd = 0;
			if (dgjApplication.validateInternet()) {
				// With no current cell, GetCellTask picks the first authorised cell and then runs
				// GetLocksTask itself; otherwise the locks for the stored cell are fetched
				// directly.
				if ("".equals(loginConfig.getCurrentCellId())) {
					GetCellTask qTask = new GetCellTask();
					qTask.execute();
				} else {
					GetLocksTask task1 = new GetLocksTask();
					task1.execute();
				}
			}
		}
	}

	/**
	 * Builds three 10x10 dots with 7 px side margins and marks the first page's dot red, since the
	 * pager opens on page 0.
	 */
	private void initIndicator() {
		for (int i = 0; i < 3; i++) {
			ImageView imgView = new ImageView(getActivity());
			LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(
					10, 10);
			params_linear.setMargins(7, 10, 7, 10);
			imgView.setLayoutParams(params_linear);
			indicator_imgs[i] = imgView;
			if (i == 0) {
				indicator_imgs[i]
						.setBackgroundResource(R.drawable.icon_circle_red);
			} else {
				indicator_imgs[i]
						.setBackgroundResource(R.drawable.icon_circle_gray);
			}
			((ViewGroup) indicatorView).addView(indicator_imgs[i]);
		}
	}

	/**
	 * AndroidTool.isFastDoubleClick drops a quick repeat tap. Every branch that needs an account
	 * sends offline users to Login with a slide-up animation. CellList is opened with request code
	 * 300 and SetDefaultDoor with 100, but onActivityResult ignores the code and reacts only to
	 * LoginConfig and the saved snapshot.
	 */
	@Override
	public void onClick(View v) {
		if (!AndroidTool.isFastDoubleClick()) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.tv_main_housename:
			case R.id.btn_main_refresh:
				// 重新获取小区房间信息
				if (!loginConfig.isOnline()) {
					intent = new Intent(getActivity(), Login.class);
					startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.from_down_in, R.anim.from_dowm_out);
				} else {
					// Saving the current cell and clearing IsEdited gives onActivityResult a
					// baseline for telling whether the user changed the cell or edited the doors.
					currCellid = loginConfig.getCurrentCellId();
					SetDefaultDoor.IsEdited = false;
					intent = new Intent(getActivity(), CellList.class);
					intent.putExtra("flag", "HomeFragment");
					startActivityForResult(intent, 300);
					getActivity().overridePendingTransition(
							R.anim.from_right_to_left_in,
							R.anim.from_right_to_left_out);
				}
				break;
			case R.id.im_main_zhineng:
				intent = new Intent(getActivity(), SmartHome.class);
				startActivity(intent);
				getActivity().overridePendingTransition(
						R.anim.from_right_to_left_in,
						R.anim.from_right_to_left_out);
				break;
			case R.id.im_main_baoxiu:
				if (!loginConfig.isOnline()) {
					intent = new Intent(getActivity(), Login.class);
					startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.from_down_in, R.anim.from_dowm_out);
				} else {
					intent = new Intent(getActivity(), WYbaoxiuActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.from_right_to_left_in,
							R.anim.from_right_to_left_out);
				}
				break;
			case R.id.im_main_jiaofei:
				if (!loginConfig.isOnline()) {
					intent = new Intent(getActivity(), Login.class);
					startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.from_down_in, R.anim.from_dowm_out);
				} else {
					intent = new Intent(getActivity(), BillList.class);
					startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.from_right_to_left_in,
							R.anim.from_right_to_left_out);
				}
				break;
			case R.id.im_main_lock:
				if (!loginConfig.isOnline()) {
					intent = new Intent(getActivity(), Login.class);
					startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.from_down_in, R.anim.from_dowm_out);
				} else {
					// With no cell chosen there are no locks to show, so the user is sent to pick
					// a cell first.
					if ("".equals(loginConfig.getCurrentCellId())) {
						currCellid = loginConfig.getCurrentCellId();
						SetDefaultDoor.IsEdited = false;
						intent = new Intent(getActivity(), CellList.class);
						intent.putExtra("flag", "HomeFragment");
						startActivityForResult(intent, 300);
						getActivity().overridePendingTransition(
								R.anim.from_right_to_left_in,
								R.anim.from_right_to_left_out);
					} else {
						exitTime = System.currentTimeMillis();
						// initData only appends, so the previous menu entries must be cleared
						// first or they would be doubled.
						commonLists.clear();
						// The menu appears when the shrink animation starts, and the lock button
						// is hidden when it ends; the popup's dismiss listener makes it visible
						// again.
						if (initData(allTheLists)) {
							final Animation mAnimation = AnimationUtils
									.loadAnimation(getActivity(),
											R.anim.scale_btn_small);
							img_lock.startAnimation(mAnimation);
							mAnimation
									.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation animation) {
											showMenu(1);
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {

										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											img_lock.setVisibility(View.GONE);
										}
									});
						} else {
							// Locks exist but none is marked frequent, so the user must pick
							// common doors from the full list; with no locks at all the cell has
							// no unlock service and another cell must be chosen.
							if (allTheLists.size() > 0) {
								showToast("请先设置常用门");
								currCellid = loginConfig.getCurrentCellId();
								SetDefaultDoor.IsEdited = false;
								Intent in = new Intent(getActivity(),
										SetDefaultDoor.class);
								in.putExtra("flag", "HomeFragment");
								in.putExtra("str", allListStr);
								startActivityForResult(in, 100);
								getActivity().overridePendingTransition(
										R.anim.from_right_to_left_in,
										R.anim.from_right_to_left_out);
							} else {
								showToast("当前小区暂未开通一键开锁功能，请选择其它小区");
								currCellid = loginConfig.getCurrentCellId();
								SetDefaultDoor.IsEdited = false;
								intent = new Intent(getActivity(),
										CellList.class);
								intent.putExtra("flag", "HomeFragment");
								startActivityForResult(intent, 300);
								getActivity().overridePendingTransition(
										R.anim.from_right_to_left_in,
										R.anim.from_right_to_left_out);
							}
						}
					}
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Appends to commonLists every entry whose "frequent" is "1" and whose lockType is "1", "2" or
	 * "3", each with its own icon; other lock types are skipped. Every entry must hold frequent,
	 * lockType, id, room_id, deviceNum and lockName, since toString is called on each value.
	 * Returns true when at least one lock was added, and then also inserts a "more settings" entry
	 * whose fields are all "-1". showMenu's itemClick finds that entry by its deviceNum.
	 */
	protected boolean initData(List<HashMap<String, Object>> list) {
		boolean hasCommonLocks = false;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).get("frequent").toString().equals("1")) {
				if (list.get(i).get("lockType").toString().equals("1")) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", list.get(i).get("id").toString());
					map.put("room_id", list.get(i).get("room_id").toString());
					map.put("deviceNum", list.get(i).get("deviceNum")
							.toString());
					map.put("lockType", list.get(i).get("lockType").toString());
					map.put("text", list.get(i).get("lockName").toString());
					map.put("icon", R.drawable.btn_main_damen);
					commonLists.add(map);
				}

				if (list.get(i).get("lockType").toString().equals("2")) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", list.get(i).get("id").toString());
					map.put("room_id", list.get(i).get("room_id").toString());
					map.put("deviceNum", list.get(i).get("deviceNum")
							.toString());
					map.put("lockType", list.get(i).get("lockType").toString());
					map.put("text", list.get(i).get("lockName").toString());
					map.put("icon", R.drawable.btn_main_danyuanmen);
					commonLists.add(map);
				}

				if (list.get(i).get("lockType").toString().equals("3")) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", list.get(i).get("id").toString());
					map.put("room_id", list.get(i).get("room_id").toString());
					map.put("deviceNum", list.get(i).get("deviceNum")
							.toString());
					map.put("lockType", list.get(i).get("lockType").toString());
					map.put("text", list.get(i).get("lockName").toString());
					map.put("icon", R.drawable.btn_main_chekumen);
					commonLists.add(map);
				}

			}
		}
		// The reordering below always leaves the more-settings entry at index 2. For example,
		// [A,B] becomes [A,B,More], and [A,B,C] becomes [B,C,A] and then [B,C,More,A].
		if (commonLists.size() == 0) {
			hasCommonLocks = false;
		} else {
			hasCommonLocks = true;
			if (commonLists.size() < 3) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", "-1");
				map.put("room_id", "-1");
				map.put("deviceNum", "-1");
				map.put("lockType", "-1");
				map.put("icon", R.drawable.btn_main_more);
				map.put("text", "更多设置");
				commonLists.add(commonLists.size(), map);
			} else {
				switch (commonLists.size()) {
				case 3:
					HashMap<String, Object> mapTMP = commonLists.get(0);
					commonLists.remove(0);
					commonLists.add(2, mapTMP);
					break;
				// [A,B,C,D] becomes [A,B] after both removals at index 2, then [C,D,A,B], and
				// finally [C,D,More,A,B].
				case 4:
					HashMap<String, Object> map0 = commonLists.get(2);
					HashMap<String, Object> map1 = commonLists.get(3);
					commonLists.remove(2);
					commonLists.remove(2);
					commonLists.add(0, map0);
					commonLists.add(1, map1);
					break;
				// [A,B,C,D,E] becomes [A,B,C], then [D,E,A,B,C], and finally [D,E,More,A,B,C]. Six
				// or more entries are not reordered and only get the entry inserted at index 2.
				case 5:
					HashMap<String, Object> mapTMP1 = commonLists.get(3);
					HashMap<String, Object> map2 = commonLists.get(4);
					commonLists.remove(3);
					commonLists.remove(3);
					commonLists.add(0, mapTMP1);
					commonLists.add(1, map2);
					break;
				default:
					break;
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", "-1");
				map.put("room_id", "-1");
				map.put("deviceNum", "-1");
				map.put("lockType", "-1");
				map.put("icon", R.drawable.btn_main_more);
				map.put("text", "更多设置");
				commonLists.add(2, map);
			}
		}
		return hasCommonLocks;
	}

	/**
	 * Shows commonLists in a square popup as wide as the display, with the cell name in the
	 * centre. Tapping the centre switches cells. Tapping the more-settings entry edits the common
	 * doors. Tapping a real door asks for an unlock.
	 */
	protected void showMenu(int Type) {
		LayoutInflater minf = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = minf.inflate(R.layout.circle_menu, null);
		popupWindow = new PopupWindow(view, getActivity().getWindow()
				.getWindowManager().getDefaultDisplay().getWidth(),
				getActivity().getWindow().getWindowManager()
						.getDefaultDisplay().getWidth());
		mCircleMenuLayout = (CircleMenuLayout) view
				.findViewById(R.id.id_menuCircle);
		menuText = (TextView) view.findViewById(R.id.id_menuCircle_text);
		menuText.setText(loginConfig.getCellname());
		TextView menuChangeText = (TextView) view
				.findViewById(R.id.id_menuCircle_change);

		menuChangeText.setText("点击切换小区");
		mCircleMenuLayout.setMenuItemIconsAndTexts(commonLists);
		// 设置MenuItem的点击事件
		mCircleMenuLayout
				.setOnMenuItemClickListener(new CircleMenuLayout.OnMenuItemClickListener() {

					public void itemClick(View view, int pos) {
						String deviceNum = commonLists.get(pos)
								.get("deviceNum") + "";
						String roomId = commonLists.get(pos).get("room_id") + "";

						if ("-1".equals(deviceNum)) {
							isCpd = 1;
							currCellid = loginConfig.getCurrentCellId();
							SetDefaultDoor.IsEdited = false;
							Intent in = new Intent(getActivity(),
									SetDefaultDoor.class);
							in.putExtra("flag", "HomeFragment");
							in.putExtra("str", allListStr);
							startActivityForResult(in, 100);
							getActivity().overridePendingTransition(
									R.anim.from_right_to_left_in,
									R.anim.from_right_to_left_out);
						} else {
							// updateCellTask sets IsCell to true when the current cell is not
							// among the user's authorised cells, and that is passed to openTheLock
							// as power "0", which refuses the unlock.
							if (loginConfig.getIsCell()) {
								openTheLock(deviceNum, "0", roomId);
							} else {
								openTheLock(deviceNum, "1", roomId);
							}

						}
					}

					public void itemCenterClick(View view) {
						isCpd = 2;
						currCellid = loginConfig.getCurrentCellId();
						SetDefaultDoor.IsEdited = false;
						Intent intent = new Intent(getActivity(),
								CellList.class);
						intent.putExtra("flag", "HomeFragment");
						startActivityForResult(intent, 300);
						getActivity().overridePendingTransition(
								R.anim.from_right_to_left_in,
								R.anim.from_right_to_left_out);
					}
				});

		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// 设置允许在外点击消失
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.AnimationPreview);
		int[] location = new int[2];
		img_lock.getLocationOnScreen(location);
		// Anchored below the lock button but moved up by half its height, so the menu overlaps the
		// button it replaces.
		popupWindow.showAsDropDown(img_lock, 0, -img_lock.getHeight() / 2);

		// Plays the grow animation to bring the lock button back. The popup reference is cleared
		// when the animation ends, so later null checks in GetLocksTask treat the menu as closed.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				final Animation mAnimation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.scale_btn_big);
				img_lock.startAnimation(mAnimation);
				mAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override // 动画开始
					public void onAnimationStart(Animation animation) {
						img_lock.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override // 动画结束
					public void onAnimationEnd(Animation animation) {
						if (popupWindow != null) {
							popupWindow.dismiss();
							popupWindow = null;
						}
					}
				});
			}
		});
	}

	/**
	 * With lockPower "0" the user is refused. Otherwise a request is sent at most once per 5000
	 * ms; a tap 3000 ms after the last sent request only shows the "too frequent" toast. lastTime
	 * changes only when the network check passes and the task starts, so a tap made offline does
	 * not use up the interval.
	 */
	protected void openTheLock(String deviceNum, String lockPower, String roomid) {

		if (lockPower.equals("0")) {
			showToast("对不起，你当前开门权限被禁用，请到物业中心咨询");
		} else {
			if ((System.currentTimeMillis() - lastTime) > 5000) {
				if (dgjApplication.validateInternet()) {
					lastTime = System.currentTimeMillis();
					OpenLockTask oTask = new OpenLockTask();
					oTask.execute(deviceNum, roomid);
				}
			} else {
				showToast("开门操作太过频繁，请几秒后重试");
			}
		}
	}

	protected void playMusic(int id) {
		// A new MediaPlayer is created for each sound and kept in player.
		player = MediaPlayer.create(getActivity(), id);
		player.start();
	}

	/**
	 * Re-reads LoginConfig and checks the user's authorised cells again; this does nothing while
	 * the fragment is not attached, because getActivity is null then.
	 */
	public void setDeleteNot() {
		System.out.println("===================***删除授权通知***===================");
		if (getActivity() != null) {
			dgjApplication = (DGJApplication) getActivity().getApplication();
			loginConfig = dgjApplication.getLoginConfig();
			new updateCellTask().execute();
		}
	}

	public void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Refreshes the header from LoginConfig, then fetches again only when the current cell differs
	 * from the currCellid snapshot or SetDefaultDoor marked an edit. For example, leaving CellList
	 * with cell A still selected and IsEdited false sends no request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		ToastUtils
				.system_out("==============================HomeFragment===="
						+ "onActivityResult========");
		loginConfig = dgjApplication.getLoginConfig();
		if (!"".equals(loginConfig.getRoomids()))
			rooms = loginConfig.getRoomids().split("\\|");
		if ("".equals(loginConfig.getCellname())) {
			tv_main_cell.setText("大管家");
		} else {
			tv_main_cell.setText(loginConfig.getCellname());
		}
		if (loginConfig.isOnline()) {
			if (dgjApplication.validateInternet()) {
				if (!currCellid.equals(loginConfig.getCurrentCellId())
						|| SetDefaultDoor.IsEdited) {// 选择其他小区,再从此重回主页，判断新旧小区是否相同，相同呢么久不在调用列表
					if ("".equals(loginConfig.getCurrentCellId())) {
						GetCellTask qTask = new GetCellTask();
						qTask.execute();
					} else {
						GetLocksTask task = new GetLocksTask();
						task.execute();
					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Background thread that sleeps 4 seconds, moves currentItem through 0, 1, 2, 0, and posts an
	 * empty message so the handler changes the page on its own looper thread. exit is volatile so
	 * that onPause's write is seen by the loop. It is checked only after each sleep, so one more
	 * page change can come after a pause.
	 */
	private class ViewPagerTask extends Thread {

		public volatile boolean exit = false;

		public void run() {
			while (!exit) {
				try {
					Thread.sleep(4 * 1000);// 放置4秒钟
					if (currentItem < 2) {
						currentItem++;
					} else {
						currentItem = 0;
					}
					handler.obtainMessage().sendToTarget();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onResume() {
		ToastUtils
				.system_out("==============================HomeFragment===="
						+ "onResume========");
		loginConfig = dgjApplication.getLoginConfig();
		if ("".equals(loginConfig.getCellname())) {
			tv_main_cell.setText("大管家");
		} else {
			tv_main_cell.setText(loginConfig.getCellname());
		}

		// Starts rotation only when no thread is held, so resuming twice without a pause does not
		// start a second thread.
		if (th1 == null) {
			th1 = new ViewPagerTask();
			th1.start();
			th1.exit = false;
		}

		super.onResume();
	}

	/**
	 * Signals the rotation thread to stop and drops the reference, so the next onResume starts a
	 * new one.
	 */
	@Override
	public void onPause() {
		th1.exit = true;
		th1 = null;
		super.onPause();
	}

	/**
	 * Sets the page to whatever currentItem holds when the message is handled; the message carries
	 * no data.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			view_pager.setCurrentItem(currentItem); // 切换到当前页面
		}
	};

	/**
	 * Resets every dot to gray and marks the selected one red. It also stores the position in
	 * currentItem, so auto-rotation continues from a page the user swiped to.
	 */
	private class MyListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			for (int i = 0; i < indicator_imgs.length; i++) {
				indicator_imgs[i]
						.setBackgroundResource(R.drawable.icon_circle_gray);
			}
			currentItem = position;
			indicator_imgs[position]
					.setBackgroundResource(R.drawable.icon_circle_red);
		}
	}

	public void setMessageFragment(MessageFragment messageFragment) {
		this.messageFragment = messageFragment;
	}

	public void setLianxirenFragment(LianxirenFragment lianxirenFragment) {
		this.lianxirenFragment = lianxirenFragment;
	}

	public void setMyCenterFragment(MyCenterFragment mycenterFragment) {
		this.mycenterFragment = mycenterFragment;
	}

	/**
	 * Fetches the user's authorised cells with token and username, then decides whether the stored
	 * current cell is still among them, recording the result as IsCell (true meaning absent).
	 */
	class updateCellTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair token = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair pusername = new BasicNameValuePair("username",
					loginConfig.getUsername());

			ps.add(token);
			ps.add(pusername);

			String url = "/index.php/house/house/get_cell";

			String result = MyHttpClient.executeRequest("https://house.example"
					+ url, ps);
			ToastUtils.system_out("授权的小区信息" + result);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// The strings "error", "requestouttime", "outtime" and "loginout" are checked before
			// JSON parsing; "loginout" logs the user out through kickUser.
			if ("error".equals(result)) {
				showToast(getResources().getString(
						R.string.message_server_unavailable));
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(
						R.string.socket_exception_error));
			} else if ("loginout".equals(result)) {
				dgjApplication.kickUser(getActivity());
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					int status = jsonObj.getInt("status");
					if (status == 0) {
						if (jsonObj.has("result")) {
							if (jsonObj.getJSONArray("result").length() > 0) {
								// Each id that does not match sets IsCell to true, and a match
								// sets it to false and stops the loop. For example, ids [5,7] with
								// current cell 7 set it to true and then false.
								for (int i = 0; i < jsonObj.getJSONArray(
										"result").length(); i++) {
									String cellid = jsonObj.getJSONArray(
											"result").getJSONObject(i)
											.get("id").toString();
									if (loginConfig.getCurrentCellId().equals(
											cellid)) {// 有当前小区
										loginConfig.setIsCell(false);
										ToastUtils.system_out("=有当前小区======="
												+ loginConfig.getIsCell());
										break;
									}
									loginConfig.setIsCell(true);
									ToastUtils.system_out("=没有当前小区======="
											+ loginConfig.getIsCell());
								}
							} else {
								loginConfig.setIsCell(true);
								loginConfig.setCurrentCellId("");
								loginConfig.setCellname("");
								dgjApplication.saveLoginConfig(loginConfig);
								return;
							}
							// An empty current cell id always counts as present, so it is not
							// cleared.
							if ("".equals(loginConfig.getCurrentCellId())) {
								loginConfig.setIsCell(false);
							}
							// When the current cell is no longer authorised, its id and name are
							// cleared, so the next fetch goes through GetCellTask.
							if (loginConfig.getIsCell()) {
								loginConfig.setCurrentCellId("");
								loginConfig.setCellname("");
							}
							dgjApplication.saveLoginConfig(loginConfig);
						}
					} else {
						// A non-zero status is treated like an empty list: the current cell is
						// cleared and saved. A status of 0 without a "result" key saves nothing.
						loginConfig.setIsCell(true);
						loginConfig.setCurrentCellId("");
						loginConfig.setCellname("");
						dgjApplication.saveLoginConfig(loginConfig);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Sends one unlock request, with params given as deviceNum and then roomid, as openTheLock
	 * passes them. The current cell id is sent under the key "menuid".
	 */
	class OpenLockTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			cpd = null;
			cpd = CustomProgressDialog.createDialog(getActivity());
			cpd.setMessage("开门中...");
			cpd.show();
			cpd.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String deviceNum = params[0];
			String roomid = params[1];
			ToastUtils.system_out("当前房间id = " + roomid);
			List<NameValuePair> ps = new ArrayList<NameValuePair>();

			String username = loginConfig.getUsername();
			String cellid = loginConfig.getCurrentCellId();

			NameValuePair pusername = new BasicNameValuePair("username",
					username);
			NameValuePair pdeviceNum = new BasicNameValuePair("deviceNum",
					deviceNum);
			NameValuePair proomid = new BasicNameValuePair("roomid", roomid);
			NameValuePair pcellid = new BasicNameValuePair("menuid", cellid);
			ps.add(pusername);
			ps.add(pdeviceNum);
			ps.add(proomid);
			ps.add(pcellid);
			String url = "LockForApp.do?openClockByDeviceNum";

			String result = MyHttpClient.executeRequest("https://lock.example/"
					+ url, ps);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			ToastUtils.system_out("开锁 = " + result);
			// The dialog is closed before any result is handled, so it goes away on every reply.
			cpd.dismiss();
			if ("error".equals(result)) {
				showToast("连接服务器异常，请稍后再试");
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(
						R.string.socket_exception_error));
			} else if ("loginout".equals(result)) {
				dgjApplication.kickUser(getActivity());
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// "success" is read as a string and parsed, so only a case-insensitive "true"
					// counts as success. Success or failure is signalled with its own sound and a
					// 50 ms vibration.
					boolean isSuc = Boolean.parseBoolean(jsonObj
							.getString("success"));

					if (!isSuc) {
						playMusic(R.raw.fail);
						vibrator.vibrate(50);
						String msg = jsonObj.getString("msg");
						// "timeout" starts a fresh login through GetSessionTask; the unlock itself
						// is not retried.
						if ("timeout".equals(msg)) {
							GetSessionTask gTask = new GetSessionTask();
							gTask.execute();
							return;
						}
						showToast(msg);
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
				super.onPostExecute(result);
			}
		}

	}

	/**
	 * Loads the lock list for the current cell into allListStr and allTheLists. A non-zero status
	 * clears both, and 1009 also shows a no-data toast. Replies that are not JSON, such as
	 * "outtime", end in the caught JSONException and leave the lists unchanged.
	 */
	class GetLocksTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			if (isCpd != 0) {
				cpd = null;
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();

			String token = loginConfig.getApp_token();
			String username = loginConfig.getUsername();
			String cellid = loginConfig.getCurrentCellId();

			NameValuePair ptoken = new BasicNameValuePair("token", token);
			NameValuePair pusername = new BasicNameValuePair("username",
					username);
			NameValuePair pcellid = new BasicNameValuePair("cellid", cellid);
			ps.add(ptoken);
			ps.add(pusername);
			ps.add(pcellid);
			String url = "/index.php/house/house/get_lock";
			return MyHttpClient.executeRequest("https://house.example"
					+ url, ps);
		}

		@Override
		protected void onPostExecute(String result) {
			if (cpd != null) {
				cpd.dismiss();
			}
			if ("error".equals(result) || "requestouttime".equals(result)) {
				showToast(getResources().getString(
						R.string.message_server_unavailable));
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					int status = jsonObj.getInt("status");
					if (status == 0) {
						if (jsonObj.has("result")) {
							allListStr = jsonObj.getJSONArray("result")
									.toString();

							allTheLists = JsonUtil.getArraylistTwo(allListStr);
							for (int i = 0; i < allTheLists.size(); i++) {
								if (allTheLists.get(i).get("frequent")
										.toString().equals("1")) {

								}
							}
						}
					} else {
						allListStr = "";
						allTheLists.clear();
						if (status == 1009) {
							showToast("您所在小区没有相关数据");
						}
					}
					// A popup still showing means the user came back to it from another screen.
					// isCpd 1 rebuilds its items after a door edit. isCpd 2 also updates the cell
					// name after a cell change, and if the new cell has no frequent locks it
					// closes the menu and routes the user the way onClick does.
					if (popupWindow != null) {

						if (popupWindow.isShowing() && isCpd == 1) {// 在显示中

							commonLists.clear();
							if (initData(allTheLists)) {

								mCircleMenuLayout
										.RefreshMenuItemIconsAndTexts(commonLists);
							}
						}

						if (popupWindow.isShowing() && isCpd == 2) {// 在显示中

							menuText.setText(loginConfig.getCellname());
							commonLists.clear();
							if (initData(allTheLists)) {

								mCircleMenuLayout
										.RefreshMenuItemIconsAndTexts(commonLists);
							} else {
								if (popupWindow != null) {
									popupWindow.dismiss();
									popupWindow = null;
								}
								isCpd = 0;

								if (allTheLists.size() > 0) {
									showToast("请先设置常用门");
									currCellid = loginConfig.getCurrentCellId();
									SetDefaultDoor.IsEdited = false;
									Intent in = new Intent(getActivity(),
											SetDefaultDoor.class);
									in.putExtra("flag", "HomeFragment");
									in.putExtra("str", allListStr);
									startActivityForResult(in, 100);
									getActivity()
											.overridePendingTransition(
													R.anim.from_right_to_left_in,
													R.anim.from_right_to_left_out);
								} else {
									showToast("当前小区暂未开通一键开锁功能，请选择其它小区");
									currCellid = loginConfig.getCurrentCellId();
									SetDefaultDoor.IsEdited = false;
									Intent intent = new Intent(getActivity(),
											CellList.class);
									intent.putExtra("flag", "HomeFragment");
									startActivityForResult(intent, 300);
									getActivity()
											.overridePendingTransition(
													R.anim.from_right_to_left_in,
													R.anim.from_right_to_left_out);
								}
							}
						}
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
	 * Asks for the user's authorised cells and makes the first one current: it saves its id and
	 * name with roomids, updates the header, then chains GetLocksTask. An empty list or a non-zero
	 * status changes nothing.
	 */
	class GetCellTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair token = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair pusername = new BasicNameValuePair("username",
					loginConfig.getUsername());

			ps.add(token);
			ps.add(pusername);

			String url = "/index.php/house/house/get_cell";

			String result = MyHttpClient.executeRequest("https://house.example"
					+ url, ps);

			ToastUtils.Log_e("----------没有当前小区", "----------没有当前小区");

			ToastUtils.system_out("小区信息" + result);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if ("error".equals(result)) {
				showToast(getResources().getString(
						R.string.message_server_unavailable));
			} else if ("requestouttime".equals(result)) {
				showToast(getResources().getString(R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				showToast(getResources().getString(
						R.string.socket_exception_error));
			} else if ("loginout".equals(result)) {
				dgjApplication.kickUser(getActivity());
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					int status = jsonObj.getInt("status");
					if (status == 0) {
						if (jsonObj.has("result")
								&& jsonObj.getJSONArray("result").length() > 0) {
							cellid = jsonObj.getJSONArray("result")
									.getJSONObject(0).get("id").toString();

							cellName = jsonObj.getJSONArray("result")
									.getJSONObject(0).get("name").toString();

							loginConfig.setRoomids(roomids);
							loginConfig.setCellname(cellName);
							loginConfig.setCurrentCellId(cellid);
							dgjApplication.saveLoginConfig(loginConfig);
							tv_main_cell.setText(cellName);
							if (dgjApplication.validateInternet()) {
								GetLocksTask task = new GetLocksTask();
								task.execute();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Logs in again with the stored imei, username and password after an unlock reports "timeout".
	 * It reloads LoginConfig before sending.
	 */
	public class GetSessionTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			loginConfig = dgjApplication.getLoginConfig();
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			NameValuePair pimei = new BasicNameValuePair("imei",
					loginConfig.getImei());
			NameValuePair pusername = new BasicNameValuePair("username",
					loginConfig.getUsername());
			NameValuePair ppwd = new BasicNameValuePair("password",
					loginConfig.getPassword());

			ps.add(pimei);
			ps.add(ppwd);
			ps.add(pusername);
			String url = "regControllerApp.do?loginforapp";

			String result = MyHttpClient.executeRequest("https://lock.example/"
					+ url, ps);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("error")) {
				ToastUtils.showToast(
						getActivity(),
						getActivity().getResources().getString(
								R.string.message_server_unavailable));
			} else if ("requestouttime".equals(result)) {
				ToastUtils.showToast(getActivity(), getActivity()
						.getResources().getString(R.string.request_outtime));
			} else if ("outtime".equals(result)) {
				ToastUtils.showToast(getActivity(), getActivity()
						.getResources().getString(
								R.string.socket_exception_error));
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);

					boolean isSuc = Boolean.parseBoolean(jsonObj
							.getString("success"));
					// On failure the server message is shown and the online state is left
					// unchanged.
					if (!isSuc) {
						String msg = jsonObj.getString("msg");

						if ("timeout".equals(msg)) {
							ToastUtils
									.showToast(
											getActivity(),
											getActivity()
													.getResources()
													.getString(
															R.string.message_server_unavailable));
							return;
						}
						ToastUtils.showToast(getActivity(), msg);
						return;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				// On success it marks the user online, saves the config, starts the application's
				// service and sends the "reconect_action" broadcast.
				loginConfig.setOnline(true);
				dgjApplication.saveLoginConfig(loginConfig);
				dgjApplication.startService();
				Intent i = new Intent();
				i.setAction("reconect_action");
				getActivity().sendBroadcast(i);
				super.onPostExecute(result);
			}
		}
	}

}
