/*
 * Drives the complaint screens under Robolectric against the in-process backend, and shapes and
 * inspects the server's repair rows directly instead of going through the app. Each test starts
 * from reset seed data and a fresh login. Complaints are added with addComplaint and pictures and
 * read back with complaint. The tests then wait on the app's AsyncTask calls with until, or with
 * settle when a call leaves nothing visible to wait for. Every touch of server.state holds that
 * object's monitor, because the server answers on other threads. Complaints are repair rows with
 * kind "2", and removing a row's kind is how the tests make the server fail a request. The screen
 * helpers such as start, list, rows, row, pull and click come from RepairTest's static import.
 */
package com.fenlenia.dgj;

import static com.fenlenia.dgj.RepairTest.*;
import static com.fenlenia.dgj.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import backend.BackendServer;
import backend.State;

import com.fenlenia.dgj.activity.AlbumsActivity;
import com.fenlenia.dgj.activity.Imagefangda_addtoushu_dilage;
import com.fenlenia.dgj.activity.Imagefangda_toushuxiugai_dilage;
import com.fenlenia.dgj.activity.Imageviewhuadong_activity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.Tousuxiugai_activity;
import com.fenlenia.dgj.activity.WYbaoxiuActivity;
import com.fenlenia.dgj.activity.Wuyeguanlibaoxiumain_activity;
import com.fenlenia.dgj.activity.WuyetousuActivity_listview;
import com.fenlenia.dgj.activity.Wuyetoushu_xiangqing;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.view.AutoListView;

/** Complaints: the lists by state (five tabs), cancel, detail, filing and editing a complaint with pictures. */
@RunWith(DgjTestRunner.class)
public class ComplaintTest {
	/**
	 * The shared backend from TestSupport.server(); it is fetched again and reset before every
	 * test.
	 */
	private BackendServer server;

	@Before
	public void login() throws Exception {
		server = TestSupport.server();
		// Reset runs before the login so that every test sees the seed rows again; the tests rely
		// on seed complaint "5" sitting in the pending tab (fragment_2) and "6" in the processed
		// tab (fragment_4).
		server.reset();
		TestSupport.login("13800000001", "123456");
		TestSupport.forgetStarted();
	}

	/**
	 * Returns the live row map, not a copy, so callers can remove or restore its kind in place; it
	 * gives null once the row is gone, as the cancel test asserts.
	 */
	private Map<String, String> complaint(String id) {
		synchronized (server.state) {
			return State.find(server.state.repairs, "id", id);
		}
	}

	/** A complaint of 张三 (room 1, company 1) in the given state, straight into the server's data. */
	private String addComplaint(String question, String state, String applytime) {
		// Unused fields are stored as empty strings and evaluate as "0"; insert returns the new
		// row, and only its generated id is handed back.
		synchronized (server.state) {
			return State.insert(server.state.repairs, "kind", "2", "user_id", "10001", "room_id", "1", "cell_id", "1", "typeid", "",
					"company_id", "1", "question", question, "appointmenttime", "", "quantertime", "", "applytime", applytime,
					"state", state, "finishtime", "", "evaluate", "0", "evaluate_level", "", "evaluate_content", "", "pics", "").get("id");
		}
	}

	/**
	 * Stores n generated PNGs as uploads, adds a pics row for each, and writes their ids
	 * comma-joined into the complaint's pics field, e.g. n=2 gives "a,b"; n=0 leaves pics as "".
	 */
	private void pictures(String id, int n) {
		synchronized (server.state) {
			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < n; i++) {
				// Widths 20, 21, … make every picture a different file; no comma precedes the
				// first id.
				ids.append(i == 0 ? "" : ",").append(State.insert(server.state.pics, "path", server.saveUpload(png(20 + i, 20), "image/png")).get("id"));
			}
			complaint(id).put("pics", ids.toString());
		}
	}

	/** Runs action, then waits until the app's background calls have come back to the main thread. */
	private static void settle(Runnable action) {
		// AsyncTask's shared pool is the ThreadPoolExecutor the app's calls run on, so its
		// completed-task count shows when a call has returned.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long before = pool.getCompletedTaskCount();
		action.run();
		// The wait needs at least one newly completed task, not just an idle pool, so an action
		// that starts no task keeps the condition false; idling the main looper afterwards runs
		// the posted onPostExecute results.
		until("the call", () -> pool.getCompletedTaskCount() > before && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		ShadowLooper.idleMainLooper();
	}

	private static View empty(WuyetousuActivity_listview a, int fragmentId) {
		// The fragment is found by its container id, and the no-message view is looked up inside
		// that fragment's own view, because all five fragments share the same layout ids.
		return a.getSupportFragmentManager().findFragmentById(fragmentId).getView().findViewById(R.id.ll_nomessge);
	}

	@Test
	public void listsByStateInFiveTabsRefreshAndPage() {
		// First checks that the home screen's complaint entry switches its TabHost to the
		// complaint list activity, then drives that activity directly.
		WYbaoxiuActivity home = start(WYbaoxiuActivity.class, new Intent());
		click(home.findViewById(R.id.tv_wyts));
		Intent tab = shadowOf(shadowOf(home.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(WuyetousuActivity_listview.class.getName(), tab.getComponent().getClassName());

		// With seed complaints 5 and 6, this third row gives each of the three state tabs exactly
		// one row and the all tab three.
		addComplaint("物业费收据一直没给", "4", "2024-01-05 10:00:00");
		WuyetousuActivity_listview a = start(WuyetousuActivity_listview.class, new Intent());
		// tabs and questions are paired by index: each tab must show exactly that one complaint.
		int[] tabs = { R.id.fragment_2, R.id.fragment_4, R.id.fragment_5 };
		String[] questions = { "楼道灯坏了一周没人修", "小区门口垃圾堆放", "物业费收据一直没给" };
		for (int i = 0; i < tabs.length; i++) {
			AutoListView l = list(a, tabs[i]);
			until("the list " + questions[i], () -> rows(l) == 1);
			assertEquals(questions[i], text(row(l, 0), R.id.textView2));
			assertEquals("阳光物业服务有限公司", text(row(l, 0), R.id.textView1));
		}
		AutoListView all = list(a, R.id.fragment_1);
		until("all three", () -> rows(all) == 3);
		// No seed complaint is in the state of fragment_3, so its empty view appears with its
		// tab's message.
		until("the empty 处理中 list", () -> empty(a, R.id.fragment_3).getVisibility() == View.VISIBLE);
		assertEquals("您暂时没有\"处理中\"的投诉记录", text(empty(a, R.id.fragment_3), R.id.tv_textview));
		// Each pair is a tab button and the fragment it must leave as the only visible one of the
		// five.
		int[][] shown = { { R.id.ll_wuyebaoxiu1, R.id.fragment_1 }, { R.id.ll_wuyebaoxiu5, R.id.fragment_5 }, { R.id.ll_wuyebaoxiu3, R.id.fragment_3 } };
		for (int[] s : shown) {
			a.findViewById(s[0]).performClick();
			until("the tab " + s[1], () -> {
				int visible = 0;
				for (int f : new int[] { R.id.fragment_1, R.id.fragment_2, R.id.fragment_3, R.id.fragment_4, R.id.fragment_5 }) {
					visible += a.findViewById(f).getVisibility() == View.VISIBLE ? 1 : 0;
				}
				return visible == 1 && a.findViewById(s[1]).getVisibility() == View.VISIBLE;
			});
		}

		// 处理中, 已处理, 已完成 open empty, then 12 come in: a pull loads page 1 (no empty message), the footer page 2,
		// the empty page 3 ends the paging, a pull loads page 1 again
		synchronized (server.state) {
			// Keeps only complaints in state "1" (and all non-complaint repairs), so the three
			// tabs paged below start empty in the new activity b.
			server.state.repairs.removeIf(r -> "2".equals(r.get("kind")) && !"1".equals(r.get("state")));
		}
		WuyetousuActivity_listview b = start(WuyetousuActivity_listview.class, new Intent());
		// Each triple is the tab button, its fragment and the state value the new complaints get.
		int[][] paged = { { R.id.ll_wuyebaoxiu3, R.id.fragment_3, 2 }, { R.id.ll_wuyebaoxiu4, R.id.fragment_4, 3 }, { R.id.ll_wuyebaoxiu5, R.id.fragment_5, 4 } };
		for (int[] p : paged) {
			until("the empty list " + p[1], () -> empty(b, p[1]).getVisibility() == View.VISIBLE);
			String last = null;
			// Applytimes rise by a day, so 投诉11 is the newest and lists first. With pages of ten,
			// page 1 holds 投诉11 down to 投诉2 and page 2 the last two.
			for (int i = 0; i < 12; i++) {
				last = addComplaint("投诉" + i, "" + p[2], "2025-01-" + (10 + i) + " 10:00:00");
			}
			b.findViewById(p[0]).performClick();
			until("the tab " + p[1], () -> b.findViewById(p[1]).getVisibility() == View.VISIBLE);
			AutoListView doing = list(b, p[1]);
			pull(doing);
			until("page 1", () -> rows(doing) == 10 && empty(b, p[1]).getVisibility() == View.GONE);
			assertEquals("投诉11", text(row(doing, 0), R.id.textView2));
			synchronized (server.state) {
				complaint(last).remove("kind"); // the server fails (HTTP 500) on page 2, then page 2 is asked again
			}
			// settle is needed because the failed page load leaves the list at 10 rows, so there
			// is no row count to wait on.
			settle(() -> scrollToFooter(doing));
			synchronized (server.state) {
				complaint(last).put("kind", "2");
			}
			// With kind restored, the same footer scroll asks for page 2 again and gets the two
			// remaining rows, 12 in all.
			scrollToFooter(doing);
			until("page 2", () -> rows(doing) == 12);
			// A third footer scroll asks for page 3, which is empty; that ends the paging and sets
			// the footer's final text.
			scrollToFooter(doing);
			until("the last page", () -> footer(doing).equals("已加载全部"));
			assertEquals(View.GONE, empty(b, p[1]).getVisibility());
			// The newest applytime puts this row first, and the refresh shows 10 rows again
			// because a pull reloads page 1 only.
			addComplaint("最新的投诉", "" + p[2], "2026-01-01 08:00:00");
			// The pull is made from the top of the list, so the test waits until the first row is
			// really visible.
			doing.setSelection(0);
			until("the top of the list", () -> doing.getFirstVisiblePosition() == 0);
			pull(doing);
			until("the refresh", () -> rows(doing) == 10 && text(row(doing, 0), R.id.textView2).equals("最新的投诉"));
		}
	}

	@Test
	public void everyTabAnswersPullsAfterFailedAndEmptyReplies() {
		WuyetousuActivity_listview a = start(WuyetousuActivity_listview.class, new Intent());
		// Each triple is the tab button, its fragment and the state a new complaint needs to
		// appear in that tab.
		int[][] tabs = { { R.id.ll_wuyebaoxiu1, R.id.fragment_1, 1 }, { R.id.ll_wuyebaoxiu_2, R.id.fragment_2, 1 }, { R.id.ll_wuyebaoxiu3, R.id.fragment_3, 2 },
				{ R.id.ll_wuyebaoxiu4, R.id.fragment_4, 3 }, { R.id.ll_wuyebaoxiu5, R.id.fragment_5, 4 } };
		for (int[] t : tabs) {
			a.findViewById(t[0]).performClick();
			until("the tab " + t[1], () -> a.findViewById(t[1]).getVisibility() == View.VISIBLE);
			AutoListView l = list(a, t[1]);
			addComplaint("投诉" + t[1], "" + t[2], "2025-01-01 10:00:00");
			pull(l);
			until("a row", () -> rows(l) >= 1);
			// no complaints left: a pull empties the list
			synchronized (server.state) {
				// Removes every complaint, both seed rows and the one just added, so the next pull
				// gets an empty reply.
				server.state.repairs.removeIf(r -> "2".equals(r.get("kind")));
			}
			// The list already had a row, so settle waits for the reply before the empty state is
			// asserted.
			settle(() -> pull(l));
			assertEquals(0, rows(l));
			assertEquals(View.VISIBLE, empty(a, t[1]).getVisibility());
			// a reply that is no JSON (logged in elsewhere), then a failing server (HTTP 500): each pull ends
			String id = addComplaint("新的投诉", "" + t[2], "2025-02-01 10:00:00");
			// A second session for the same user leaves the app's session stale, so the next pull
			// gets the non-JSON reply; the app is switched to the new session only after that
			// pull, so later calls are answered.
			String session = server.newSession("13800000001");
			settle(() -> pull(l));
			MyHttpClient.JSESSIONID = session;
			synchronized (server.state) {
				complaint(id).remove("kind");
			}
			settle(() -> pull(l));
			// Even a failing call must close its progress dialog.
			assertFalse("the progress dialog", latestDialog().isShowing());
			synchronized (server.state) {
				complaint(id).put("kind", "2");
			}
			// With kind restored, the list shows only the one new complaint.
			pull(l);
			until("the new complaint", () -> rows(l) == 1 && text(row(l, 0), R.id.textView2).equals("新的投诉"));
		}
	}

	@Test
	public void cancelPendingComplaintOnlyAndEmptyView() {
		WuyetousuActivity_listview a = start(WuyetousuActivity_listview.class, new Intent());
		AutoListView l = list(a, R.id.fragment_2);
		until("the pending list", () -> rows(l) == 1);
		assertEquals(View.GONE, empty(a, R.id.fragment_2).getVisibility());
		// A row's ll_onclick opens a confirm dialog, where tv_fou keeps the complaint and tv_shi
		// cancels it.
		row(l, 0).findViewById(R.id.ll_onclick).performClick();
		latestDialog().findViewById(R.id.tv_fou).performClick();
		assertNotNull("kept after 否", complaint("5"));
		row(l, 0).findViewById(R.id.ll_onclick).performClick();
		latestDialog().findViewById(R.id.tv_shi).performClick();
		until("the cancel", () -> "删除成功".equals(toast()));
		assertNull(complaint("5"));
		// The cancelled row leaves the list only after a reload, which then finds no pending
		// complaint.
		pull(l);
		until("the empty view", () -> empty(a, R.id.fragment_2).getVisibility() == View.VISIBLE);
		assertEquals("您暂时没有\"待处理\"的投诉记录", text(empty(a, R.id.fragment_2), R.id.tv_textview));

		// a processed complaint is no longer cancelled: the server refuses, the row stays
		AutoListView done = list(a, R.id.fragment_4);
		until("the processed list", () -> rows(done) == 1);
		row(done, 0).findViewById(R.id.ll_onclick).performClick();
		// settle is used because the refusal changes nothing on screen; the row and the server
		// data are then checked as unchanged.
		settle(() -> latestDialog().findViewById(R.id.tv_shi).performClick());
		assertNotNull(complaint("6"));
		assertEquals(1, rows(done));
	}

	@Test
	public void detailShowsCompanyTextTimeStateAndPictures() {
		// Gives seed complaint 6 two pictures, so the detail's grid has two items.
		pictures("6", 2);
		WuyetousuActivity_listview a = start(WuyetousuActivity_listview.class, new Intent());
		AutoListView all = list(a, R.id.fragment_1);
		until("all complaints", () -> rows(all) == 2);
		// The position is one past the row index; here row 1 is complaint 6, as the intent's id
		// extra confirms.
		all.performItemClick(row(all, 1), 2, 2);
		Intent open = next(a, Wuyetoushu_xiangqing.class);
		assertEquals("6", open.getStringExtra("id"));
		Wuyetoushu_xiangqing d = start(Wuyetoushu_xiangqing.class, open);
		until("the detail", () -> text(d, R.id.tv_toushu_content).equals("小区门口垃圾堆放"));
		assertEquals("阳光物业服务有限公司", text(d, R.id.tv_title));
		assertEquals("2024-03-01 18:10:00", text(d, R.id.tv_toushu_time));
		assertEquals("已处理", text(d, R.id.tv_zhuangtai));
		assertEquals(R.drawable.icon_has_been_processed, shadowOf(((ImageView) d.findViewById(R.id.iv_zhuangtai)).getDrawable()).getCreatedFromResId());
		GridView grid = (GridView) d.findViewById(R.id.gv_imageadd);
		assertEquals(2, grid.getAdapter().getCount());
		// Clicking the second picture opens the viewer with code set to that index and the full
		// image list.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent show = next(d, Imageviewhuadong_activity.class);
		assertEquals(1, show.getIntExtra("code", -1));
		assertEquals(2, show.getStringArrayListExtra("image").size());
	}

	/** Adds the album's picture through the crop screen to the form that host holds. */
	private static void albumPicture(Activity host, View opener) {
		click(opener);
		// The popup's gallery item makes host start AlbumsActivity for a result.
		click((View) popupItem(R.id.layout_gallery));
		ShadowActivity.IntentForResult album = shadowOf(host).getNextStartedActivityForResult();
		pick((GridView) start(AlbumsActivity.class, album.intent).findViewById(R.id.album_gridv), 0);
		// The result is delivered only after the album screen has had its pick, and the crop step
		// then adds the picture to the form.
		shadowOf(host).receiveResult(album.intent, Activity.RESULT_OK, null);
		crop(host);
	}

	private static void album() {
		// Media.rows are static and survive between tests, so they are cleared and one 64×48 PNG
		// in the temp directory is added; the album then shows exactly one picture.
		Robolectric.setupContentProvider(Media.class, "media");
		Media.rows.clear();
		write(Media.add(new File(System.getProperty("java.io.tmpdir"), "dgj_album_ts.png").getPath()), png(64, 48));
	}

	@Test
	public void fileComplaintWithPictures() {
		album();
		// A controller is kept instead of start so that the list can be paused and resumed later
		// to reload it.
		ActivityController<WuyetousuActivity_listview> c = Robolectric.buildActivity(WuyetousuActivity_listview.class, new Intent()).setup();
		WuyetousuActivity_listview list = c.get();
		AutoListView pending = list(list, R.id.fragment_2);
		until("the pending list", () -> rows(pending) == 1);
		list.findViewById(R.id.ll_tousu_onclick).performClick();
		Intent form = next(list, Wuyeguanlibaoxiumain_activity.class);
		// The form opens with the extra int set to 1, and the test reads its complaint fragment.
		assertEquals(1, form.getIntExtra("int", 0));
		Wuyeguanlibaoxiumain_activity host = start(Wuyeguanlibaoxiumain_activity.class, form);
		View f = host.getSupportFragmentManager().findFragmentById(R.id.fragment_woyaotousu).getView();
		View submit = f.findViewById(R.id.btn_toushutijiao);

		// The checks run in order: the company is checked first, then the content, each with its
		// own toast.
		click(submit);
		assertEquals("请选择物业", toast());
		click(f.findViewById(R.id.rl_wuyename));
		Dialog first = latestDialog();
		AdapterView<?> shown = (AdapterView<?>) first.findViewById(R.id.lv_userroom);
		// On the first opening the company list fills asynchronously, so the test waits for its
		// three rows.
		until("the companies on the first opening", () -> shown.getCount() == 3); // the rows the ListView shows
		pick(first, R.id.lv_userroom, 0);
		// Opening the dialog again fetches the companies again; the adapter must still hold three
		// rows, not the first load's rows twice.
		settle(() -> click(f.findViewById(R.id.rl_wuyename)));
		Dialog companies = latestDialog();
		assertEquals("each company once on a second opening", 3, ((AdapterView<?>) companies.findViewById(R.id.lv_userroom)).getAdapter().getCount());
		// The second company is stored as company_id "2", as checked after the submit.
		pick(companies, R.id.lv_userroom, 1);
		assertEquals("快修家政维修部", text(f, R.id.tv_roomname_title));
		click(submit);
		assertEquals("请输入投诉内容", toast());
		((EditText) f.findViewById(R.id.et_tijiaoleirong)).setText("夜里施工 噪音100%+");

		// After one picture the grid holds it plus the add tile, 2 items; the add tile at index 1
		// adds the second picture, giving 3.
		albumPicture(host, f.findViewById(R.id.iv_addimage));
		GridView grid = (GridView) f.findViewById(R.id.gv_addimageview);
		until("the first picture", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		albumPicture(host, grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_addimage_1));
		until("the second picture", () -> grid.getAdapter().getCount() == 3);
		// Previewing picture 0 and deleting it there leaves one picture plus the add tile, so
		// exactly one pics id is submitted.
		pick(grid, 0);
		Intent preview = next(host, Imagefangda_addtoushu_dilage.class);
		assertEquals(0, preview.getIntExtra("position", -1));
		start(Imagefangda_addtoushu_dilage.class, preview).findViewById(R.id.btn_fangda_shanchu).performClick();
		assertEquals(2, grid.getAdapter().getCount());

		click(submit);
		// The form finishing marks the submit as done.
		until("the submit", host::isFinishing);
		Map<String, String> r;
		synchronized (server.state) {
			// The new row is the last one inserted, so it is at the end of repairs.
			r = server.state.repairs.get(server.state.repairs.size() - 1);
		}
		assertEquals("2", r.get("kind"));
		assertEquals("1", r.get("state"));
		assertEquals("夜里施工 噪音100%+", r.get("question"));
		assertEquals("2", r.get("company_id"));
		assertEquals(1, r.get("pics").split(",").length);

		// Pause and resume make the list reload, so the new complaint appears first in the pending
		// tab.
		c.pause().resume();
		until("the new complaint in the pending list", () -> rows(pending) == 2 && text(row(pending, 0), R.id.textView2).equals("夜里施工 噪音100%+"));
		assertEquals("快修家政维修部", text(row(pending, 0), R.id.textView1));
		assertEquals(1, ((GridView) row(pending, 0).findViewById(R.id.gv_image_icon)).getAdapter().getCount());
	}

	@Test
	public void editPendingComplaintOnly() {
		album();
		// Two pictures on complaint 5 give the edit screen's grid 3 items: the pictures and the
		// add tile.
		pictures("5", 2);
		WuyetousuActivity_listview a = start(WuyetousuActivity_listview.class, new Intent());
		AutoListView l = list(a, R.id.fragment_2);
		until("the pending list", () -> rows(l) == 1);
		row(l, 0).findViewById(R.id.ll_bianji).performClick();
		Tousuxiugai_activity e = start(Tousuxiugai_activity.class, next(a, Tousuxiugai_activity.class));
		until("the complaint's data", () -> text(e, R.id.et_tijiaoleirong).equals("楼道灯坏了一周没人修"));
		assertEquals("阳光物业服务有限公司", text(e, R.id.tv_roomname_title));
		GridView grid = (GridView) e.findViewById(R.id.gv_addimageview);
		assertEquals(3, grid.getAdapter().getCount());

		pick(listDialog(e.findViewById(R.id.rl_wuyename), R.id.lv_userroom), R.id.lv_userroom, 1);
		assertEquals("快修家政维修部", text(e, R.id.tv_roomname_title));
		((EditText) e.findViewById(R.id.et_tijiaoleirong)).setText("楼道灯坏了两周没人修");
		// Deleting picture 0 and then adding one from the album leaves two pictures, as the stored
		// pics must show.
		pick(grid, 0);
		start(Imagefangda_toushuxiugai_dilage.class, next(e, Imagefangda_toushuxiugai_dilage.class)).findViewById(R.id.btn_fangda_shanchu).performClick();
		assertEquals(2, grid.getAdapter().getCount());
		albumPicture(e, grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_addimage_1));
		until("the new picture", () -> grid.getAdapter().getCount() == 3);
		click(e.findViewById(R.id.btn_toushutijiao));
		until("the change", e::isFinishing);
		Map<String, String> r = complaint("5");
		assertEquals("楼道灯坏了两周没人修", r.get("question"));
		assertEquals("2", r.get("company_id"));
		assertEquals(2, r.get("pics").split(",").length);
		pull(l);
		until("the change in the list", () -> rows(l) == 1 && text(row(l, 0), R.id.textView2).equals("楼道灯坏了两周没人修"));
		assertEquals("快修家政维修部", text(row(l, 0), R.id.textView1));

		// a processed complaint can no longer be changed: the server refuses, the screen stays
		Tousuxiugai_activity late = start(Tousuxiugai_activity.class, new Intent().putExtra("id", "6"));
		until("its data", () -> text(late, R.id.et_tijiaoleirong).equals("小区门口垃圾堆放"));
		((EditText) late.findViewById(R.id.et_tijiaoleirong)).setText("改不了");
		// settle waits for the refused reply, since the screen must stay open and the stored
		// question must not change.
		settle(() -> click(late.findViewById(R.id.btn_toushutijiao)));
		assertFalse(late.isFinishing());
		assertEquals("小区门口垃圾堆放", complaint("6").get("question"));
	}
}
