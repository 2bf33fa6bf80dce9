/*
 * Drives the home tab under Robolectric against the in-process backend from TestSupport. Each test
 * resets the server, usually logs the test user in through home(), then taps views and checks
 * titles, toasts, sounds, vibration and the backend's tables. Helpers find the lock popup's round
 * menu and its door items by label text, and openings() snapshots the lock_opens table under the
 * state lock. Picker activities are built apart from the main activity, so their results are
 * handed back with receiveResult. Asynchronous work is awaited with TestSupport.until, not fixed
 * sleeps.
 */
package com.fenlenia.dgj;

import static com.fenlenia.dgj.TestSupport.next;
import static com.fenlenia.dgj.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.BackendServer;
import backend.State;

import com.fenlenia.dgj.activity.CellList;
import com.fenlenia.dgj.activity.Login;
import com.fenlenia.dgj.activity.MyMainActivity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.SetDefaultDoor;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.contacts.SortModel;
import com.fenlenia.dgj.furniture.SmartHome;
import com.fenlenia.dgj.ui.CircleMenuLayout;
import com.fenlenia.dgj.ui.ServiceActivity;
import com.fenlenia.dgj.ui.Shopping;
import com.fenlenia.dgj.ui.Unlock;

/** Home tab: current cell, switching cells, doors and opening them, frequent doors, info screens. */
@RunWith(DgjTestRunner.class)
public class HomeTest {
	/**
	 * Login phone number. The home tests expect this account to hold rooms in cell 1 and cell 2 of
	 * the reset backend, with cell 1 taken first.
	 */
	static final String USER = "13800000001"; // 张三: rooms in 阳光花园 (cell 1) and 翠苑小区 (cell 2)

	/**
	 * Shadows of every MediaPlayer created during a test, in creation order. The last entry is the
	 * sound of the latest door attempt.
	 */
	private final List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() throws Exception {
		// Resets the backend tables, so each test starts from the same seeded users, rooms and
		// doors, with no openings.
		TestSupport.server().reset();
		// Gives every data source a 300 ms duration and no preparation delay, so players for any
		// source, the raw door sounds included, can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// Records each shadow as its player is created, so a test can read the resource id of the
		// most recent sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Logs 张三 in and opens the main screen; the home tab takes his first cell and loads its doors. */
	static MyMainActivity home() throws Exception {
		// Logging in first means the main activity starts with a session and loads the user's
		// cells, instead of showing the offline title.
		TestSupport.login(USER, "123456");
		final MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		final TextView cell = (TextView) main.findViewById(R.id.tv_main_housename);
		// Polls until the title shows the first cell's name, which means the cells have arrived
		// and cell 1 is current.
		TestSupport.until("the current cell", () -> "阳光花园".equals(cell.getText().toString()));
		final Object fragment = main.getSupportFragmentManager().findFragmentById(R.id.fl_content);
		// The fragment in fl_content keeps its doors in the private field allTheLists. Reflection
		// lets the helper wait until that list fills, after which the lock menu can be opened.
		final Field doors = fragment.getClass().getDeclaredField("allTheLists");
		doors.setAccessible(true);
		TestSupport.until("the doors", () -> {
			try {
				return !((List<?>) doors.get(fragment)).isEmpty();
			} catch (IllegalAccessException e) {
				// until takes a boolean supplier, so the checked exception from Field.get is
				// rethrown unchecked.
				throw new IllegalStateException(e);
			}
		});
		return main;
	}

	/** Taps the lock button and returns the round door menu. */
	static CircleMenuLayout openMenu(MyMainActivity main) {
		// Tapping the lock shows a PopupWindow. Idling the main looper runs the posted work, so
		// the popup is showing before it is fetched from the shadow application.
		tap(main.findViewById(R.id.im_main_lock));
		ShadowLooper.idleMainLooper();
		PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (CircleMenuLayout) popup.getContentView().findViewById(R.id.id_menuCircle);
	}

	static List<String> doorNames(CircleMenuLayout menu) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < menu.getChildCount(); i++) {
			// Labels are collected in child order. Children without a circle_menu_item_text view
			// are left out.
			TextView t = (TextView) menu.getChildAt(i).findViewById(R.id.circle_menu_item_text);
			if (t != null) {
				names.add(t.getText().toString());
			}
		}
		return names;
	}

	static View door(CircleMenuLayout menu, String name) {
		for (int i = 0; i < menu.getChildCount(); i++) {
			TextView t = (TextView) menu.getChildAt(i).findViewById(R.id.circle_menu_item_text);
			if (t != null && name.equals(t.getText().toString())) {
				return menu.getChildAt(i);
			}
		}
		// Fails with the labels actually shown, so a wrong or renamed door can be read straight
		// from the test output.
		throw new AssertionError("no door " + name + " in " + doorNames(menu));
	}

	static List<Map<String, String>> openings() {
		BackendServer server = TestSupport.server();
		// The backend changes its tables from its own threads. Copying under the state lock gives
		// a snapshot that later asserts can read without holding the lock.
		synchronized (server.state) {
			return new ArrayList<Map<String, String>>(server.state.table("lock_opens"));
		}
	}

	@Test
	public void homeTakesTheFirstCellAndTheBannerTurns() throws Exception {
		MyMainActivity main = home();
		assertEquals("1", DGJApplication.getInstance().getLoginConfig().getCurrentCellId());
		assertEquals("阳光花园", DGJApplication.getInstance().getLoginConfig().getCellname());
		final android.support.v4.view.ViewPager banner = (android.support.v4.view.ViewPager) main.findViewById(R.id.vp);
		// The banner starts on page 0, and its own thread advances it to page 1 without any input.
		assertEquals(0, banner.getCurrentItem());
		TestSupport.until("the banner to turn", () -> banner.getCurrentItem() == 1);
	}

	@Test
	public void bannerThreadStopsWhilePausedAndStartsOnResume() throws Exception {
		ActivityController<MyMainActivity> main = Robolectric.buildActivity(MyMainActivity.class).setup();
		Object home = main.get().getSupportFragmentManager().findFragmentById(R.id.fl_content);
		// th1 is the fragment's banner thread. The thread object is kept before pausing, because
		// resume may put a different thread in the field.
		Field th1 = home.getClass().getDeclaredField("th1");
		th1.setAccessible(true);
		Thread turning = (Thread) th1.get(home);
		main.pause();
		TestSupport.until("the banner thread to stop", () -> !turning.isAlive());
		main.resume();
		// The field is read again, and whatever thread it now holds must be running.
		assertTrue(((Thread) th1.get(home)).isAlive());
	}

	@Test
	public void offlineHomeButtonsOpenLoginAndSmartHomeOpens() {
		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		// Without a login the title shows the default name, and the cell, repair, payment and lock
		// buttons all lead to Login. The smart home screen opens without a login.
		assertEquals("大管家", ((TextView) main.findViewById(R.id.tv_main_housename)).getText().toString());
		for (int id : new int[] { R.id.tv_main_housename, R.id.im_main_baoxiu, R.id.im_main_jiaofei, R.id.im_main_lock }) {
			tap(main.findViewById(id));
			assertEquals(Login.class.getName(), next(main).getComponent().getClassName());
		}
		tap(main.findViewById(R.id.im_main_zhineng));
		assertEquals(SmartHome.class.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void switchCellFromTheSortedFilteredList() throws Exception {
		MyMainActivity main = home();
		tap(main.findViewById(R.id.tv_main_housename));
		Intent pick = next(main);
		assertEquals(CellList.class.getName(), pick.getComponent().getClassName());
		final CellList cells = Robolectric.buildActivity(CellList.class, pick).setup().get();
		final ListView list = (ListView) cells.findViewById(R.id.country_lvcountry);
		// Waits for both of the user's cells to be listed.
		TestSupport.until("the cells", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// A-Z by pinyin: 翠苑小区 (C) before 阳光花园 (Y)
		assertEquals("翠苑小区", ((SortModel) list.getAdapter().getItem(0)).getName());
		assertEquals("Y", ((SortModel) list.getAdapter().getItem(1)).getSortLetters());

		View side = cells.findViewById(R.id.sidrbar);
		// The touch lands in the middle of the 25th of 27 equal slots of the sidebar's height
		// (24.5 / 27). The sidebar must map it to Y and show the big letter overlay.
		side.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, side.getHeight() * 24.5f / 27, 0));
		TextView letter = (TextView) cells.findViewById(R.id.dialog);
		assertEquals("Y", letter.getText().toString());
		assertEquals(View.VISIBLE, letter.getVisibility());

		EditText filter = (EditText) cells.findViewById(R.id.filter_edit);
		// Filtering matches pinyin. "cui" keeps only 翠苑小区, and "阳光" keeps only the current cell,
		// which then sits at position 0.
		filter.setText("cui");
		assertEquals(1, list.getAdapter().getCount());
		filter.setText("阳光");
		assertEquals(1, list.getAdapter().getCount());
		// the current cell: nothing changes
		list.performItemClick(null, 0, 0);
		assertEquals("您没有做任何切换", toast());
		assertFalse(cells.isFinishing());
		filter.setText("");
		// With the filter cleared, position 0 is 翠苑小区 again. This click switches cells: the picker
		// stores cell 2 as current and finishes with result code 300.
		list.performItemClick(null, 0, 0);
		assertTrue(cells.isFinishing());
		assertEquals(300, Shadows.shadowOf(cells).getResultCode());
		assertEquals("2", DGJApplication.getInstance().getLoginConfig().getCurrentCellId());

		// The picker was built on its own, so its result is handed to the main activity by hand.
		// The title then shows the new cell.
		Shadows.shadowOf(main).receiveResult(pick, 300, Shadows.shadowOf(cells).getResultIntent());
		assertEquals("翠苑小区", ((TextView) main.findViewById(R.id.tv_main_housename)).getText().toString());
	}

	@Test
	public void frequentDoorOpensWithSoundAndTheGuardHolds() throws Exception {
		MyMainActivity main = home();
		CircleMenuLayout menu = openMenu(main);
		// The menu lists cell 1's frequent doors, followed by the settings entry.
		assertEquals(java.util.Arrays.asList("阳光花园南大门", "1栋1单元门", "更多设置"), doorNames(menu));
		door(menu, "阳光花园南大门").performClick();
		// A successful opening shows a toast, plays R.raw.ring, vibrates for 50 ms and adds one
		// lock_opens row holding the user id and the door's device number.
		TestSupport.until("the door", () -> "门开了".equals(toast()));
		assertEquals(R.raw.ring, sounds.get(sounds.size() - 1).getSourceResId());
		assertEquals(50, Shadows.shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		List<Map<String, String>> opened = openings();
		assertEquals(1, opened.size());
		assertEquals("10001", opened.get(0).get("user_id"));
		assertEquals("DGJ-1001", opened.get(0).get("deviceNum"));

		// a second door within 5 seconds is not sent
		door(menu, "1栋1单元门").performClick();
		// The client-side guard answers at once and sends nothing. Idling the looper flushes any
		// queued work before the table is counted again.
		assertEquals("开门操作太过频繁，请几秒后重试", toast());
		ShadowLooper.idleMainLooper();
		assertEquals(1, openings().size());
	}

	@Test
	public void doorOfACellWithoutARoomIsRefused() throws Exception {
		MyMainActivity main = home();
		CircleMenuLayout menu = openMenu(main);
		BackendServer server = TestSupport.server();
		// The membership is removed after the menu is built, so the client still offers the door
		// and only the server can refuse it.
		synchronized (server.state) { // 张三's room in 阳光花园 is taken away
			server.state.members.removeIf(m -> m.get("user_id").equals("10001") && m.get("room_id").equals("1"));
		}
		door(menu, "阳光花园南大门").performClick();
		TestSupport.until("the refusal", () -> "您在该小区没有房间，无权开门".equals(toast()));
		// A refusal plays R.raw.fail and records no opening.
		assertEquals(R.raw.fail, sounds.get(sounds.size() - 1).getSourceResId());
		assertTrue(openings().isEmpty());
	}

	@Test
	public void setFrequentDoorsAndTheMenuFollows() throws Exception {
		MyMainActivity main = home();
		CircleMenuLayout menu = openMenu(main);
		door(menu, "更多设置").performClick();
		Intent edit = next(main);
		assertEquals(SetDefaultDoor.class.getName(), edit.getComponent().getClassName());
		SetDefaultDoor doors = Robolectric.buildActivity(SetDefaultDoor.class, edit).setup().get();
		// At first the gate section is hidden, while its gate is frequent. The first commit tap
		// enters edit mode, which the title text shows.
		assertEquals(View.GONE, doors.findViewById(R.id.door_damen_layout).getVisibility());
		tap(doors.findViewById(R.id.btn_commit));
		assertEquals("点击设置常用门", ((TextView) doors.findViewById(R.id.door_title_tv)).getText().toString());
		// 地下车库门 joins the frequent doors, 阳光花园南大门 leaves them
		cell(doors, R.id.door_cheku_gv, 0).findViewById(R.id.door_default_img).performClick();
		// Each click changes the grids only after the looper runs, so the looper is idled before
		// the next lookup.
		ShadowLooper.idleMainLooper();
		cell(doors, R.id.door_default_gv, 0).findViewById(R.id.door_default_delete_img).performClick();
		ShadowLooper.idleMainLooper();
		// The gate is back among the choices, and the garage section, now empty, is hidden.
		assertEquals(View.VISIBLE, doors.findViewById(R.id.door_damen_layout).getVisibility());
		assertEquals(View.GONE, doors.findViewById(R.id.door_cheku_layout).getVisibility());
		tap(doors.findViewById(R.id.btn_commit));
		// The second commit tap saves to the server and finishes with result code 100. The backend
		// then holds lock ids 2 and 3 as the user's frequent doors.
		TestSupport.until("the save", () -> doors.isFinishing());
		assertEquals(100, Shadows.shadowOf(doors).getResultCode());
		BackendServer server = TestSupport.server();
		synchronized (server.state) {
			assertEquals("[2, 3]", State.where(server.state.frequentLocks, "user_id", "10001").stream()
					.map(f -> f.get("lock_id")).sorted().toList().toString());
		}

		// Handing the result back makes the home tab reload its doors. The same menu object is
		// updated, so the earlier reference sees the new labels.
		Shadows.shadowOf(main).receiveResult(edit, 100, Shadows.shadowOf(doors).getResultIntent());
		TestSupport.until("the new menu", () -> doorNames(menu).contains("地下车库门"));
		assertEquals(java.util.Arrays.asList("1栋1单元门", "地下车库门", "更多设置"), doorNames(menu));
	}

	/** The grid's view at position, laid out. */
	static View cell(Activity a, int grid, int position) {
		GridView g = (GridView) a.findViewById(grid);
		// Idling lets the GridView lay out its children. getChildAt counts from the first visible
		// position, hence the offset.
		ShadowLooper.idleMainLooper();
		View v = g.getChildAt(position - g.getFirstVisiblePosition());
		assertNotNull("grid item " + position, v);
		return v;
	}

	@Test
	public void frequentDoorsKeepBetweenOneAndFive() {
		StringBuilder locks = new StringBuilder("[");
		for (int i = 1; i <= 6; i++) {
			// Builds six locks in room 1 with types i % 3 + 1: 门1→2, 门2→3, 门3→1, 门4→2, 门5→3, 门6→1.
			// Only 门1 and 门2 start as frequent.
			locks.append(i > 1 ? "," : "").append("{\"id\":\"").append(i).append("\",\"room_id\":\"1\",\"deviceNum\":\"D")
					.append(i).append("\",\"lockType\":\"").append(i % 3 + 1).append("\",\"lockName\":\"门").append(i)
					.append("\",\"frequent\":\"").append(i <= 2 ? "1" : "0").append("\"}");
		}
		// The activity takes the door list as a JSON string extra, together with the flag extra.
		Intent in = new Intent().putExtra("flag", "HomeFragment").putExtra("str", locks.append("]").toString());
		SetDefaultDoor doors = Robolectric.buildActivity(SetDefaultDoor.class, in).setup().get();
		View commit = doors.findViewById(R.id.btn_commit);
		// Two taps enter edit mode and commit at once. With nothing changed, the screen shows a
		// toast and the button goes back to 设置 without finishing.
		tap(commit);
		tap(commit);
		assertEquals("您的常用门没做任何修改", toast());
		assertEquals("设置", ((TextView) commit).getText().toString());

		// Enters edit mode again.
		tap(commit);
		// lock types cycle 2,3,1,...: 门1 and 门2 are frequent; 门3, 门6 gates, 门4 a unit door, 门5 a garage door
		for (int grid : new int[] { R.id.door_damen_gv, R.id.door_damen_gv, R.id.door_danyuan_gv, R.id.door_cheku_gv }) {
			// Adds two gates (the second is at position 0 once the first has left the grid), a
			// unit door and a garage door. After three additions there are 2 + 3 = 5 frequent
			// doors, so the fourth is refused with the limit toast.
			cell(doors, grid, 0).findViewById(R.id.door_default_img).performClick();
		}
		assertEquals("常用门已经上限，无法添加", toast());
		// Removing position 0 five times empties the frequent list.
		for (int i = 0; i < 5; i++) {
			cell(doors, R.id.door_default_gv, 0).findViewById(R.id.door_default_delete_img).performClick();
			ShadowLooper.idleMainLooper();
		}
		tap(commit);
		// Committing an empty list is refused, and the screen stays open.
		assertEquals("至少要设置一个常用门！", toast());
		assertFalse(doors.isFinishing());
	}

	@Test
	public void infoScreensShowTheirPictureAndGoBack() {
		Activity home = Robolectric.buildActivity(SmartHome.class).setup().get();
		// Each info screen shows its picture and closes from its back button. Shopping is closed
		// by a BACK key press, down then up.
		assertNotNull(((ImageView) home.findViewById(R.id.im_home_desc)).getDrawable());
		home.findViewById(R.id.btn_home_back).performClick();
		assertTrue(home.isFinishing());
		Activity service = Robolectric.buildActivity(ServiceActivity.class).setup().get();
		assertNotNull(((ImageView) service.findViewById(R.id.im_service_desc)).getDrawable());
		service.findViewById(R.id.btn_service_back).performClick();
		assertTrue(service.isFinishing());
		Activity unlock = Robolectric.buildActivity(Unlock.class).setup().get();
		assertNotNull(((ImageView) unlock.findViewById(R.id.im_lock_desc)).getDrawable());
		unlock.findViewById(R.id.btn_lock_back).performClick();
		assertTrue(unlock.isFinishing());
		Activity shop = Robolectric.buildActivity(Shopping.class).setup().get();
		assertNotNull(((ImageView) shop.findViewById(R.id.im_shop_desc)).getDrawable());
		shop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(shop.isFinishing());
	}
}
