/*
 * Drives the repair screens end to end under Robolectric against the in-process backend, checking
 * both what the views show and what the server's repair records hold. Each test starts from reset
 * server data and a fresh login, so the seed repairs (ids 1, 2, 8 and 3) begin in known states.
 * Tests change server data directly under the state lock, as another device would, then pull to
 * refresh and poll with until for the views to catch up. Helpers read rows through the list's own
 * adapter, which adds a header and a footer. The click helpers wait out the app's double-click
 * guard.
 */
package com.fenlenia.dgj;

import static com.fenlenia.dgj.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import backend.BackendServer;
import backend.RepairRoutes;
import backend.State;

import com.fenlenia.dgj.activity.AlbumsActivity;
import com.fenlenia.dgj.activity.BaoXiuXiangQing_activity;
import com.fenlenia.dgj.activity.HuJiaoZhongXin_activity;
import com.fenlenia.dgj.activity.Imagefangda_ShanCu_dilage;
import com.fenlenia.dgj.activity.Imagefangda_addbaoxiu_dilage;
import com.fenlenia.dgj.activity.Imageviewhuadong_activity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.Userpingjia_activity;
import com.fenlenia.dgj.activity.WYbaoxiuActivity;
import com.fenlenia.dgj.activity.WuyebaoxiuActivity;
import com.fenlenia.dgj.activity.Wuyeguanlibaoxiumain_activity;
import com.fenlenia.dgj.activity.XiuGaiBaoXiu_activity;
import com.fenlenia.dgj.ui.ClipImageActivity;
import com.fenlenia.dgj.view.AutoListView;

/** Repairs: the lists by state, cancel, detail and rating, the picture viewer, the call centre; reporting and editing a repair. */
@RunWith(DgjTestRunner.class)
public class RepairTest {
	/**
	 * Comes from TestSupport.server, which starts one instance per JVM, so the reset before each
	 * test is what keeps tests apart.
	 */
	private BackendServer server;

	/**
	 * The reset comes first so that the login reads seed data. Draining the started intents
	 * afterwards means next() only sees screens the test itself opens.
	 */
	@Before
	public void login() throws Exception {
		server = TestSupport.server();
		server.reset();
		TestSupport.login("13800000001", "123456");
		TestSupport.forgetStarted();
	}

	// ---------------------------------------------------------------- helpers

	private Map<String, String> repair(String id) {
		// Server data is also read by the threads that answer the app's requests, so every access
		// in this class holds the state lock.
		synchronized (server.state) {
			// Returns the live row map, or null when no row has that id (the cancel test relies on
			// this). Callers can put into it, and the server then sees the change.
			return State.find(server.state.repairs, "id", id);
		}
	}

	/** Adds a waiting repair of 张三 (room 1) straight into the server's data, as another device would. */
	private String addRepair(String question, String applytime) {
		synchronized (server.state) {
			// Arguments alternate field name and value, and the call returns the new id. State 1
			// is what the 待处理 tab lists. Lists order rows by applytime with the newest first, as
			// the paging test shows.
			return State.insert(server.state.repairs, "kind", "1", "user_id", "10001", "room_id", "1", "cell_id", "1", "typeid", "1",
					"company_id", "1", "question", question, "appointmenttime", "2030-01-01", "quantertime", "09:00",
					"applytime", applytime, "state", "1", "finishtime", "", "evaluate", "0", "evaluate_level", "",
					"evaluate_content", "", "pics", "").get("id");
		}
	}

	/** The list of a tab's fragment in the repair list screen. */
	static AutoListView list(FragmentActivity a, int fragmentId) {
		// Every tab is a fragment with a list of the same id, so the fragment id alone picks the
		// tab.
		return (AutoListView) a.getSupportFragmentManager().findFragmentById(fragmentId).getView().findViewById(R.id.alv_wuyebaoxiu);
	}

	/** Data rows shown (the header and the footer left out). */
	static int rows(AutoListView l) {
		ListAdapter a = l.getAdapter();
		// Position 0 of the adapter is the refresh header and the last position is the footer,
		// hence minus 2; for example, a count of 12 means 10 data rows. The adapter is null before
		// the first load.
		return a == null ? 0 : a.getCount() - 2;
	}

	/** The row view at data index i, made by the list's own adapter. */
	static View row(AutoListView l, int i) {
		// Adds 1 to skip the header. With a null convertView a new view is built each call, so
		// clicking it runs the adapter's listeners without touching the on-screen row.
		return l.getAdapter().getView(i + 1, null, l);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String footer(AutoListView l) {
		// The footer reads 更多 while more pages remain and 已加载全部 after the last one.
		return text(l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l), R.id.tv_footer_more);
	}

	/** A small PNG picture. */
	static byte[] png(int w, int h) {
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			// Writes a blank RGB image of the given size through the JVM's ImageIO. The checked
			// IOException is rethrown unchecked.
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A pull down on the list and its release. */
	static void pull(AutoListView l) {
		// All four events share the down time t. The finger moves 390 px downward over 300 ms, and
		// the tests rely on that distance being enough for a release to trigger a refresh.
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 200, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 50, 400, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	/** Scrolls to the footer and lets the scroll come to rest. */
	static void scrollToFooter(AutoListView l) {
		// Selecting the last position brings the footer into view. The idle scroll-state call,
		// which a real fling sends when it stops, is then made by hand so the list asks for the
		// next page.
		l.setSelection(l.getCount() - 1);
		until("the footer in view", () -> l.getLastVisiblePosition() == l.getCount() - 1);
		l.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		// setup() takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static Intent next(Activity a, Class<?> expected) {
		// Pops the oldest started intent not yet read, so each call sees the next one. It fails if
		// there is none, then compares the target class by name.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("no activity started", i);
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// ---------------------------------------------------------------- the lists, cancel, detail and rating, pictures, call centre

	@Test
	public void listsShowEachStateRefreshAndPage() {
		WuyebaoxiuActivity a = start(WuyebaoxiuActivity.class, new Intent());
		// Tabs in state order 1 to 4. The seed has one repair of this user in each state, with its
		// question and house at the same index.
		int[] tabs = { R.id.fragment_dcl, R.id.fragment_clz, R.id.fragment_ycl, R.id.fragment_ywc };
		String[] questions = { "厨房水龙头漏水", "卧室窗户关不上", "楼道声控灯不亮", "卫生间下水道堵塞" };
		String[] houses = { "阳光花园1栋1单元101", "阳光花园1栋1单元101", "翠苑小区A座1单元101", "阳光花园1栋1单元101" };
		for (int i = 0; i < tabs.length; i++) {
			AutoListView l = list(a, tabs[i]);
			// Each tab loads on its own, so the test waits for every list separately.
			until("the list of state " + (i + 1), () -> rows(l) == 1);
			assertEquals(questions[i], text(row(l, 0), R.id.textView2));
			assertEquals(houses[i], text(row(l, 0), R.id.textView1));
		}
		// The completed row shows the rating block with the seed's comment.
		assertEquals(View.VISIBLE, row(list(a, R.id.fragment_ywc), 0).findViewById(R.id.ll_pingfen_esp).getVisibility());
		assertEquals("师傅很专业", text(row(list(a, R.id.fragment_ywc), 0), R.id.tv_userpinglun));
		// Tapping a tab header shows that tab's fragment and hides the 全部 list.
		a.findViewById(R.id.ll_wuyebaoxiu3).performClick();
		until("the 处理中 tab", () -> a.findViewById(R.id.fragment_clz).getVisibility() == View.VISIBLE
				&& a.findViewById(R.id.fragment_qb).getVisibility() == View.GONE);

		// all: 4 of the seed + 8 more = 2 pages; the footer loads page 2, a pull reloads page 1
		for (int i = 0; i < 8; i++) {
			// Applytime rises with i, so the last one added sorts first.
			addRepair("新报修" + i, "2025-01-0" + (i + 1) + " 10:00:00");
		}
		a.findViewById(R.id.ll_wuyebaoxiu1).performClick();
		until("the 全部 tab", () -> a.findViewById(R.id.fragment_qb).getVisibility() == View.VISIBLE);
		AutoListView all = list(a, R.id.fragment_qb);
		// Pages hold 10 rows. The 12 repairs split into 10 plus 2, and the footer says more remain
		// until page 2 arrives.
		pull(all);
		until("page 1", () -> rows(all) == 10 && footer(all).equals("更多"));
		assertEquals("新报修7", text(row(all, 0), R.id.textView2));
		scrollToFooter(all);
		until("page 2", () -> rows(all) == 12);
		assertEquals("已加载全部", footer(all));
		// A repair newer than all others must come out on top. A refresh goes back to page 1, so
		// the row count drops back to 10.
		addRepair("最新的报修", "2026-01-01 08:00:00");
		all.setSelection(0);
		until("the top of the list", () -> all.getFirstVisiblePosition() == 0);
		pull(all);
		until("the refresh", () -> rows(all) == 10 && text(row(all, 0), R.id.textView2).equals("最新的报修"));

		// every repair gone elsewhere: the refresh empties the list and ends
		synchronized (server.state) {
			// Removes all of this user's repairs behind the app's back.
			server.state.repairs.removeIf(r -> "10001".equals(r.get("user_id")));
		}
		pull(all);
		// An empty reply must still end the refresh: the header tip returns to its idle text and
		// no rows remain.
		until("the empty refresh", () -> rows(all) == 0 && text(all.getAdapter().getView(0, null, all), R.id.tv_refresh_tip).equals("下拉刷新"));
		// logged in elsewhere (HTTP 1111, not JSON): each tab's refresh ends all the same
		server.newSession("13800000001");
		for (int tab : new int[] { R.id.fragment_qb, R.id.fragment_dcl, R.id.fragment_clz, R.id.fragment_ycl, R.id.fragment_ywc }) {
			AutoListView l = list(a, tab);
			pull(l);
			until("the refresh after 1111", () -> text(l.getAdapter().getView(0, null, l), R.id.tv_refresh_tip).equals("下拉刷新"));
		}
	}

	@Test
	public void cancelPendingRepairAndEmptyView() {
		WuyebaoxiuActivity a = start(WuyebaoxiuActivity.class, new Intent());
		AutoListView l = list(a, R.id.fragment_dcl);
		until("the pending list", () -> rows(l) == 1);
		View r = row(l, 0);
		// A pending row offers cancelling through its ll_onclick area, and a confirm dialog asks
		// first.
		assertEquals("我要取消", text(r, R.id.tv_yemiandianji));
		r.findViewById(R.id.ll_onclick).performClick();
		Dialog confirm = latestDialog();
		confirm.findViewById(R.id.tv_fou).performClick();
		assertNotNull("kept after 否", repair("1"));
		row(l, 0).findViewById(R.id.ll_onclick).performClick();
		latestDialog().findViewById(R.id.tv_shi).performClick();
		// Cancelling deletes the server row outright rather than moving it to another state, hence
		// the null check.
		until("the cancel", () -> "删除成功".equals(toast()));
		assertNull(repair("1"));
		// After a refresh that finds no rows, the fragment shows its empty view naming the tab in
		// quotes.
		pull(l);
		View empty = a.getSupportFragmentManager().findFragmentById(R.id.fragment_dcl).getView().findViewById(R.id.ll_nomessge);
		until("the empty view", () -> empty.getVisibility() == View.VISIBLE);
		assertEquals("您暂时没有\"待处理\"的报修记录", text(empty, R.id.tv_textview));
	}

	@Test
	public void detailOfEachStateAndRatingThere() {
		// Ids in state order: 1 pending, 2 in hand, 8 processed, 3 completed, matching the order
		// of the icons.
		String[] ids = { "1", "2", "8", "3" };
		int[] icons = { R.drawable.icon_treat, R.drawable.icon_processing, R.drawable.icon_has_been_processed, R.drawable.icon_completed };
		for (int i = 0; i < ids.length; i++) {
			BaoXiuXiangQing_activity d = start(BaoXiuXiangQing_activity.class, new Intent().putExtra("id", ids[i]));
			// The title ends with the room once the detail reply has been shown.
			until("the detail of " + ids[i], () -> text(d, R.id.tv_title).endsWith("1单元101"));
			ImageView icon = (ImageView) d.findViewById(R.id.iv_zhuangtai);
			// The shadow records which resource the drawable was built from.
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			assertEquals(repair(ids[i]).get("question"), text(d, R.id.textView6));
			// For these four repairs, worker info is hidden only while pending, and the completion
			// time shows only when completed. The rating form shows for indexes 1 and 2.
			assertEquals(i == 0 ? View.GONE : View.VISIBLE, d.findViewById(R.id.ll_fuwuyeyuan).getVisibility());
			assertEquals(i == 3 ? View.VISIBLE : View.GONE, d.findViewById(R.id.ll_wanchengtime).getVisibility());
			assertEquals(i == 1 || i == 2 ? View.VISIBLE : View.GONE, d.findViewById(R.id.ll_userpinglunxinxi).getVisibility());
		}
		// a property manager hands #2 in: it lists as processed, not yet rated, its row opens the rating screen; the resident rates it on its detail
		assertTrue(RepairRoutes.moveState(server, "2", "3", "王师傅", "13700000007"));
		WuyebaoxiuActivity a = start(WuyebaoxiuActivity.class, new Intent());
		AutoListView l = list(a, R.id.fragment_ycl);
		// The processed tab now holds the rated #8 and the unrated #2, with #2 second.
		until("both processed repairs", () -> rows(l) == 2);
		assertEquals("卧室窗户关不上", text(row(l, 1), R.id.textView2));
		assertEquals(View.VISIBLE, row(l, 1).findViewById(R.id.ll_pingfen_esp).getVisibility());
		// Passing #8's view as convertView makes the adapter reuse it. The bar must be reset to 0
		// rather than keep #8's stars.
		View recycled = l.getAdapter().getView(2, row(l, 0), l); // #2 drawn in the rated #8's row
		assertEquals("no stars", 0f, ((RatingBar) recycled.findViewById(R.id.page_nuber)).getRating(), 0.01);
		// An unrated processed row opens the rating screen and passes the repair id.
		row(l, 1).findViewById(R.id.ll_onclick).performClick();
		assertEquals("2", next(a, Userpingjia_activity.class).getStringExtra("id"));
		BaoXiuXiangQing_activity d = start(BaoXiuXiangQing_activity.class, new Intent().putExtra("id", "2"));
		// The detail now shows the worker's name and phone, joined by two spaces.
		until("the detail", () -> text(d, R.id.textView4).equals("王师傅  13700000007"));
		assertEquals(View.VISIBLE, d.findViewById(R.id.ll_userpinglunxinxi).getVisibility());
		// While unrated, the input form shows and the block with a posted comment stays hidden.
		assertEquals(View.GONE, d.findViewById(R.id.userpinglun_layout).getVisibility());
		((RatingBar) d.findViewById(R.id.rb_usrpinglun)).setRating(4.5f);
		((EditText) d.findViewById(R.id.et_userettext)).setText("窗户修好了");
		d.findViewById(R.id.btn_tijiao).performClick();
		// The detail screen finishes once the rating is accepted. The level is stored as text with
		// one decimal, so 4.5f becomes "4.5".
		until("the rating", d::isFinishing);
		assertEquals("4.5", repair("2").get("evaluate_level"));
		assertEquals("窗户修好了", repair("2").get("evaluate_content"));
		// The list from earlier is still alive, and a pull fetches the new rating into it.
		pull(l);
		until("the rating in the list", () -> rows(l) == 2 && text(row(l, 1), R.id.tv_userpinglun).equals("窗户修好了"));
		assertEquals(4.5f, ((RatingBar) row(l, 1).findViewById(R.id.page_nuber)).getRating(), 0.01);
	}

	@Test
	public void followUpRatingThroughRatingScreen() {
		WuyebaoxiuActivity a = start(WuyebaoxiuActivity.class, new Intent());
		AutoListView l = list(a, R.id.fragment_ycl);
		until("the processed list", () -> rows(l) == 1);
		row(l, 0).findViewById(R.id.ll_onclick).performClick();
		Intent rate = next(a, Userpingjia_activity.class);
		// #8 is processed and already rated, yet its row still opens the rating screen for a
		// follow-up rating.
		assertEquals("8", rate.getStringExtra("id"));
		Userpingjia_activity u = start(Userpingjia_activity.class, rate);
		RatingBar stars = (RatingBar) u.findViewById(R.id.rb_usrpinglun);
		EditText content = (EditText) u.findViewById(R.id.et_userettext);
		// Validation checks the content first and the stars second, and it rejects the default of
		// zero stars.
		u.findViewById(R.id.btn_tijiao).performClick();
		assertEquals("评论信息不能为空", toast());
		content.setText("灯又坏了，再修一次");
		u.findViewById(R.id.btn_tijiao).performClick();
		assertEquals("星级不能为默认", toast());
		stars.setRating(2f);
		u.findViewById(R.id.btn_tijiao).performClick();
		until("the follow-up", u::isFinishing);
		// A second rating goes into evaluate_level2 and leaves the first one stored; 2f is kept as
		// "2.0".
		assertEquals("2.0", repair("8").get("evaluate_level2"));

		pull(l);
		// After the follow-up, the list row shows the follow-up comment.
		until("the follow-up in the list", () -> rows(l) == 1 && text(row(l, 0), R.id.tv_userpinglun).equals("灯又坏了，再修一次"));
		BaoXiuXiangQing_activity d = start(BaoXiuXiangQing_activity.class, new Intent().putExtra("id", "8"));
		// The detail shows both comments and no longer offers the form.
		until("both ratings", () -> text(d, R.id.tv_content_zhuiping).equals("灯又坏了，再修一次"));
		assertEquals("修得很快", text(d, R.id.tv_content_pinglun));
		assertEquals(View.GONE, d.findViewById(R.id.ll_userpinglunxinxi).getVisibility());

		// a third rating is refused: the screen stays
		Userpingjia_activity again = start(Userpingjia_activity.class, new Intent().putExtra("id", "8"));
		((RatingBar) again.findViewById(R.id.rb_usrpinglun)).setRating(5f);
		((EditText) again.findViewById(R.id.et_userettext)).setText("第三次");
		again.findViewById(R.id.btn_tijiao).performClick();
		// This is the progress dialog the submit opened; it is dismissed once the server has
		// answered.
		Dialog waiting = latestDialog();
		until("the refusal", () -> shadowOf(waiting).hasBeenDismissed());
		// A refused submit leaves the screen open and the stored follow-up unchanged.
		assertFalse(again.isFinishing());
		assertEquals("2.0", repair("8").get("evaluate_level2"));
	}

	@Test
	public void pictureViewerSwipes() {
		String[] urls = new String[2];
		synchronized (server.state) {
			for (int i = 0; i < 2; i++) {
				// saveUpload stores the bytes and returns the picture's URL, which is then
				// registered as a pic row. The repair's pics field lists pic ids separated by
				// commas, and the test relies on these two rows getting ids 1 and 2.
				urls[i] = server.saveUpload(png(30 + i, 20), "image/png");
				State.insert(server.state.pics, "path", urls[i]);
			}
			repair("1").put("pics", "1,2");
		}
		WuyebaoxiuActivity a = start(WuyebaoxiuActivity.class, new Intent());
		AutoListView l = list(a, R.id.fragment_dcl);
		until("the pending list", () -> rows(l) == 1);
		GridView grid = (GridView) row(l, 0).findViewById(R.id.gv_image_icon);
		assertEquals(2, grid.getAdapter().getCount());
		// Tapping the second thumbnail starts the viewer with code 1, the tapped index, and with
		// all URLs in order.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_grimage).performClick();
		Intent show = next(a, Imageviewhuadong_activity.class);
		assertEquals(1, show.getIntExtra("code", -1));
		List<String> images = show.getStringArrayListExtra("image");
		assertEquals(List.of(urls[0], urls[1]), new ArrayList<>(images));

		// Overwriting code with 0 opens the viewer on the first picture, so a swipe to the second
		// can be checked.
		Imageviewhuadong_activity v = start(Imageviewhuadong_activity.class, show.putExtra("code", 0));
		ViewPager pager = (ViewPager) v.findViewById(R.id.vp_huadong);
		assertEquals(0, pager.getCurrentItem());
		// Waits until the first page's image has been loaded into its view.
		until("the first picture", () -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
		// Dragging 200 px to the left moves the pager to the next page.
		pager.beginFakeDrag();
		pager.fakeDragBy(-200);
		pager.endFakeDrag();
		until("the swipe", () -> pager.getCurrentItem() == 1);
	}

	@Test
	public void callCentreListsCompaniesAndConfirmsCall() {
		WYbaoxiuActivity home = start(WYbaoxiuActivity.class, new Intent());
		// On this home screen the add button opens the call centre.
		click(home.findViewById(R.id.wybx_add));
		HuJiaoZhongXin_activity c = start(HuJiaoZhongXin_activity.class, next(home, HuJiaoZhongXin_activity.class));
		AutoListView l = (AutoListView) c.findViewById(R.id.alv_hujiaozhongxin_view);
		// The seed has three companies, listed in a fixed order.
		until("the companies", () -> rows(l) == 3);
		View first = row(l, 0);
		assertEquals("阳光物业服务有限公司", text(first, R.id.tv_wuyetitle));
		assertEquals("0571-88880001", text(first, R.id.tv_wuyephone));
		assertEquals("翠苑物业管理处", text(row(l, 2), R.id.tv_wuyetitle));
		first.findViewById(R.id.image_play).performClick();
		Dialog ask = latestDialog();
		// The prompt text is looked up through the dialog's decor view.
		assertEquals("是否立即拨打该电话？", text(ask.getWindow().getDecorView(), R.id.tv_usersanchu_haoyou));
		// In this dialog, tv_dleate_queding starts no activity and tv_dleate_quxiao starts the
		// call, as the checks below require.
		ask.findViewById(R.id.tv_dleate_queding).performClick();
		assertNull(shadowOf(c).getNextStartedActivity());
		first.findViewById(R.id.image_play).performClick();
		latestDialog().findViewById(R.id.tv_dleate_quxiao).performClick();
		Intent call = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0571-88880001", call.getDataString());
	}

	// ---------------------------------------------------------------- reporting and editing a repair

	/** The device's pictures (MediaStore "media"): an inserted row gets a file path the camera then writes. */
	public static class Media extends ContentProvider {
		/**
		 * Static, so every provider instance shares the rows, and they persist across tests until
		 * cleared. Each row is an id (its 1-based position) and a file path.
		 */
		static final List<String[]> rows = new ArrayList<>();

		static String add(String path) {
			// Ids follow insertion order, so row k has id k.
			rows.add(new String[] { String.valueOf(rows.size() + 1), path });
			return path;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
			for (String[] r : rows) {
				// A URI ending in a number selects only the row with that id. Any other URI, such
				// as the collection URI, returns all rows.
				if (!uri.getLastPathSegment().matches("\\d+") || uri.getLastPathSegment().equals(r[0])) {
					c.addRow(r);
				}
			}
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Each insert adds a new temp path. The test later writes the picture to that path
			// itself, as a camera would.
			add(new File(System.getProperty("java.io.tmpdir"), "dgj_camera_" + (rows.size() + 1) + ".jpg").getPath());
			// Returns the collection URI with the new row's id appended, so a query on it finds
			// exactly this row.
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static void write(String path, byte[] data) {
		try {
			Files.write(new File(path).toPath(), data);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the app's guard against double clicks (500 ms) pass, as a user's pause would. */
	private static void pause() {
		// SystemClock.sleep advances Robolectric's clock and Thread.sleep lets real time pass, so
		// the gap shows on either clock. Each wait is just over 500 ms.
		SystemClock.sleep(510);
		try {
			Thread.sleep(510);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	static void click(View v) {
		pause();
		v.performClick();
	}

	/** Taps the item at position of the list or grid. */
	static void pick(AdapterView<?> lv, int position) {
		pause();
		// Builds a fresh item view from the adapter and fires the item-click listener with the
		// position as both position and id.
		lv.performItemClick(lv.getAdapter().getView(position, null, (ViewGroup) lv), position, position);
	}

	static void pick(Dialog d, int listId, int position) {
		pick((AdapterView<?>) d.findViewById(listId), position);
	}

	/** The dialog that shows the list listId, opened by opener (again while its data has not come), once its rows are there. */
	static Dialog listDialog(View opener, int listId) {
		// A one-element array lets the polling lambda keep the dialog between polls.
		final Dialog[] d = new Dialog[1];
		until("the list " + listId, () -> {
			// The opener is clicked again only when no showing dialog is held. A latest dialog
			// without the list, such as a progress dialog, is dropped, so the next poll clicks
			// again.
			if (d[0] == null || !d[0].isShowing()) {
				click(opener);
				Dialog latest = latestDialog();
				d[0] = latest != null && latest.isShowing() && latest.findViewById(listId) != null ? latest : null;
			}
			AdapterView<?> lv = d[0] == null ? null : (AdapterView<?>) d[0].findViewById(listId);
			return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() > 0;
		});
		return d[0];
	}

	/** Sets the appointment in the time dialog: day offset from today, hour and minute. */
	private static void appointment(View opener, int days, int hour, int minute) {
		click(opener);
		Dialog d = latestDialog();
		Calendar c = Calendar.getInstance();
		// Shifts today by days. The picker takes year, zero-based month and day, so 0 days at
		// 00:00 gives a time already past.
		c.add(Calendar.DAY_OF_MONTH, days);
		((DatePicker) d.findViewById(R.id.dp_time2)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		TimePicker t = (TimePicker) d.findViewById(R.id.timepicker);
		t.setHour(hour);
		t.setMinute(minute);
		d.findViewById(R.id.btn_datetime_sure).performClick();
	}

	/** A day after today in this year (the picker has no year). */
	private static int future() {
		Calendar c = Calendar.getInstance();
		// Returns 1, meaning tomorrow, except on the last day of the year, when it returns 0 so
		// the date stays within this year.
		return c.get(Calendar.DAY_OF_YEAR) < c.getActualMaximum(Calendar.DAY_OF_YEAR) ? 1 : 0;
	}

	/** Hands the picture at path through the crop screen back to host, as the crop screen's result. */
	static void crop(Activity host) {
		// After a picture is chosen, the host starts the crop screen for a result. The crop must
		// finish with ClipImageActivity.CROP_IMAGE, and that code and intent are then delivered to
		// the host.
		ShadowActivity.IntentForResult clip = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(ClipImageActivity.class.getName(), clip.intent.getComponent().getClassName());
		ClipImageActivity crop = start(ClipImageActivity.class, clip.intent);
		crop.findViewById(R.id.btn_clip_ok).performClick();
		assertTrue(crop.isFinishing());
		assertEquals(ClipImageActivity.CROP_IMAGE, shadowOf(crop).getResultCode());
		shadowOf(host).receiveResult(clip.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	static Object popupItem(int id) {
		// The add-picture menu is a popup window, so it is found through the application's shadow
		// rather than an activity.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	@Test
	public void reportRepairWithAlbumAndCameraPictures() {
		// Registers Media under the authority media and clears its static rows. It then writes one
		// album picture to disk under the path of row 1.
		Robolectric.setupContentProvider(Media.class, "media");
		Media.rows.clear();
		write(Media.add(new File(System.getProperty("java.io.tmpdir"), "dgj_album_1.png").getPath()), png(64, 48));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WuyebaoxiuActivity list = start(WuyebaoxiuActivity.class, new Intent());
		list.findViewById(R.id.ll_baoxiu_onclick).performClick();
		Wuyeguanlibaoxiumain_activity host = start(Wuyeguanlibaoxiumain_activity.class, next(list, Wuyeguanlibaoxiumain_activity.class));
		View form = host.getSupportFragmentManager().findFragmentById(R.id.fragment_woyaobaoxiu).getView();
		View submit = form.findViewById(R.id.btn_baoxiu_tijiao);

		// Each submit names the first field still missing: room, then type, then time.
		click(submit);
		assertEquals("请选择房产信息", toast());
		// This user has two rooms, and the first is picked.
		Dialog rooms = listDialog(form.findViewById(R.id.rl_fangwuxinxi_view), R.id.lv_userroom);
		assertEquals(2, ((AdapterView<?>) rooms.findViewById(R.id.lv_userroom)).getAdapter().getCount());
		pick(rooms, R.id.lv_userroom, 0);
		assertEquals("阳光花园1栋1单元101", text(form, R.id.tv_fangwuleixin_text));
		click(submit);
		assertEquals("请选择报修类型", toast());
		pick(listDialog(form.findViewById(R.id.rl_baoxiu_leibie), R.id.lv_wuyebaoxiu), R.id.lv_wuyebaoxiu, 0);
		assertEquals("水电维修", text(form, R.id.tv_baoxiu_leixing));
		click(submit);
		assertEquals("请选择预约时间", toast());
		// Today at 00:00 is already past, so it is rejected with a toast.
		appointment(form.findViewById(R.id.rl_time_view), 0, 0, 0);
		assertEquals("预约的时间不能小于当前时间", toast());
		appointment(form.findViewById(R.id.rl_time_view), future(), 10, 5);
		String when = text(form, R.id.tv_time_text);
		// The shown time is the date followed by " 10:05". Its first 10 characters are the date
		// stored as appointmenttime.
		assertTrue(when, when.endsWith(" 10:05"));
		((EditText) form.findViewById(R.id.et_baoxiu_content)).setText("阳台灯 不亮 100%");

		// a picture from the album, through the crop screen
		click(form.findViewById(R.id.iv_addimage));
		// The popup's gallery item starts the album screen for a result.
		click((View) popupItem(R.id.layout_gallery));
		ShadowActivity.IntentForResult album = shadowOf(host).getNextStartedActivityForResult();
		AlbumsActivity albums = start(AlbumsActivity.class, album.intent);
		GridView photos = (GridView) albums.findViewById(R.id.album_gridv);
		pick(photos, 0);
		assertTrue(albums.isFinishing());
		// The album result carries no data.
		shadowOf(host).receiveResult(album.intent, Activity.RESULT_OK, null);
		crop(host);
		GridView grid = (GridView) form.findViewById(R.id.gv_add_imageview);
		// The grid count includes the add tile, so 2 means one picture.
		until("the album picture", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

		// one from the camera
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_addimage_1).performClick();
		click((View) popupItem(R.id.layout_photo));
		ShadowActivity.IntentForResult camera = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent uses the path Media.insert made, which is held in the last row. The
		// picture is written there before the result comes back.
		write(Media.rows.get(Media.rows.size() - 1)[1], png(80, 60));
		shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, null);
		crop(host);
		until("the camera picture", () -> grid.getAdapter().getCount() == 3);

		// preview the first and delete it
		pick(grid, 0);
		Intent preview = next(host, Imagefangda_addbaoxiu_dilage.class);
		assertEquals(0, preview.getIntExtra("position", -1));
		Imagefangda_addbaoxiu_dilage big = start(Imagefangda_addbaoxiu_dilage.class, preview);
		big.findViewById(R.id.btn_fangda_shanchu).performClick();
		assertTrue(big.isFinishing());
		assertEquals(2, grid.getAdapter().getCount());

		click(submit);
		until("the submit", host::isFinishing);
		Map<String, String> r;
		synchronized (server.state) {
			// The new repair is the last row added.
			r = server.state.repairs.get(server.state.repairs.size() - 1);
		}
		assertEquals("阳台灯 不亮 100%", r.get("question"));
		assertEquals("10:05", r.get("quantertime"));
		assertEquals(when.substring(0, 10), r.get("appointmenttime"));
		assertEquals("1", r.get("state"));
		assertEquals("1", r.get("typeid"));
		// One picture remained after the delete, so one pic id was stored.
		assertEquals(1, r.get("pics").split(",").length);

		WuyebaoxiuActivity after = start(WuyebaoxiuActivity.class, new Intent());
		AutoListView pending = list(after, R.id.fragment_dcl);
		// The new repair comes before the seed's pending one.
		until("the new repair", () -> rows(pending) == 2 && text(row(pending, 0), R.id.textView2).equals("阳台灯 不亮 100%"));
		assertEquals(1, ((GridView) row(pending, 0).findViewById(R.id.gv_image_icon)).getAdapter().getCount());
	}

	@Test
	public void editPendingRepair() {
		synchronized (server.state) {
			for (int i = 0; i < 2; i++) {
				// Adds two pics to repair 1; with the add tile, the edit grid then shows 3.
				State.insert(server.state.pics, "path", server.saveUpload(png(20, 20), "image/png"));
			}
			repair("1").put("pics", "1,2");
		}
		WuyebaoxiuActivity a = start(WuyebaoxiuActivity.class, new Intent());
		AutoListView l = list(a, R.id.fragment_dcl);
		until("the pending list", () -> rows(l) == 1);
		// A pending row's edit area opens the edit screen.
		row(l, 0).findViewById(R.id.ll_bianji).performClick();
		XiuGaiBaoXiu_activity e = start(XiuGaiBaoXiu_activity.class, next(a, XiuGaiBaoXiu_activity.class));
		until("the repair's data", () -> text(e, R.id.tv_baoxiu_leixing).equals("水电维修"));
		assertEquals("阳光花园1栋1单元101", text(e, R.id.tv_fangwuleixin_text));
		// The seed's appointment date and time, joined by a space.
		assertEquals("2024-06-02 09:00", text(e, R.id.tv_time_text));
		assertEquals("厨房水龙头漏水", text(e, R.id.et_baoxiu_content));
		GridView grid = (GridView) e.findViewById(R.id.gv_add_imageview);
		assertEquals(3, grid.getAdapter().getCount());

		// The second type in the dialog has typeid 2.
		pick(listDialog(e.findViewById(R.id.rl_baoxiu_leibie), R.id.lv_wuyebaoxiu), R.id.lv_wuyebaoxiu, 1);
		assertEquals("门窗维修", text(e, R.id.tv_baoxiu_leixing));
		appointment(e.findViewById(R.id.rl_time_view), future(), 8, 30);
		((EditText) e.findViewById(R.id.et_baoxiu_content)).setText("厨房水龙头漏水，越来越严重");
		// Deleting the first picture in this preview leaves only pic 2.
		pick(grid, 0);
		Imagefangda_ShanCu_dilage big = start(Imagefangda_ShanCu_dilage.class, next(e, Imagefangda_ShanCu_dilage.class));
		big.findViewById(R.id.btn_fangda_shanchu).performClick();
		assertEquals(2, grid.getAdapter().getCount());
		click(e.findViewById(R.id.btn_baoxiu_tijiao));
		until("the change", e::isFinishing);
		Map<String, String> r = repair("1");
		assertEquals("2", r.get("typeid"));
		assertEquals("08:30", r.get("quantertime"));
		assertEquals("厨房水龙头漏水，越来越严重", r.get("question"));
		// pics keeps only the remaining id.
		assertEquals("2", r.get("pics"));
		pull(l);
		until("the change in the list", () -> rows(l) == 1 && text(row(l, 0), R.id.textView2).equals("厨房水龙头漏水，越来越严重"));

		// a repair in hand can no longer be changed: the server refuses, the screen stays
		XiuGaiBaoXiu_activity late = start(XiuGaiBaoXiu_activity.class, new Intent().putExtra("id", "2"));
		until("its data", () -> text(late, R.id.et_baoxiu_content).equals("卧室窗户关不上"));
		((EditText) late.findViewById(R.id.et_baoxiu_content)).setText("改不了");
		click(late.findViewById(R.id.btn_baoxiu_tijiao));
		// Repair 2 is in hand, so the reply that closes this progress dialog is a refusal, and the
		// stored question stays as it was.
		Dialog waiting = latestDialog();
		until("the refusal", () -> shadowOf(waiting).hasBeenDismissed());
		assertFalse(late.isFinishing());
		assertEquals("卧室窗户关不上", repair("2").get("question"));
	}
}

