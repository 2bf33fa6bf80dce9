/*
 * Drives the repair screens against the in-process backend: apply, the query list and its filter,
 * detail, marking a repair done, and the first and follow-up evaluations. Each test resets the
 * server, then calls enter. enter replaces the app's XMPP connection, logs in over HTTP, writes
 * room, cell and role into the app's preferences, and connects XMPP again, so screens built
 * afterwards act for that user and room. Results are read back from server.state rows or from
 * toasts and started intents, with TestSupport.until bridging the asynchronous replies.
 * dropSessions on the server drives the session-expiry paths.
 */
package com.fenlenia.dgj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import backend.BackendServer;
import backend.State;

import com.fenlenia.dgj.activity.EvaluateDetail;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.RepairDetail;
import com.fenlenia.dgj.activity.RepairEvaluate;
import com.fenlenia.dgj.activity.ViewPagerActivity;
import com.fenlenia.dgj.activity.WYBXActivity;
import com.fenlenia.dgj.manager.XmppConnectionManager;
import com.fenlenia.dgj.util.MyHttpClient;

/** Property repair on the ".do" backend: apply, query, detail, done, evaluate. */
@RunWith(DgjTestRunner.class)
public class DoRepairTest {
	/**
	 * The default account; PWD is also the password enter uses for every user.
	 */
	static final String OWNER = "13800000001", PWD = "123456";
	BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		// Unlike ComplaintTest there is no shared login here: each test calls enter with its own
		// user, role and room.
		server.reset();
	}

	/** Logs in, makes the room current with the given role (the login takes the first room, and no screen picks another) and logs the app's XMPP session in. */
	static void enter(String user, String role, String roomId, String cellId) throws Exception {
		// Drops whatever XMPP connection the app holds, so the connection made below belongs to
		// this user.
		TestSupport.disconnect(XmppConnectionManager.getInstance().getConnection());
		TestSupport.login(user, PWD);
		// commit writes synchronously, so the values are in place before any screen reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("eim_login_set", Context.MODE_PRIVATE).edit()
				.putString("cur_roomId", roomId).putString("cur_cellId", cellId).putString("role", role)
				.putString("def_house", "阳光花园").commit();
		XmppInbox.connectApp(user, PWD);
	}

	/** Clicks after the 500 ms double-click guard (AndroidTool) has passed. */
	static void tap(View v) throws InterruptedException {
		Thread.sleep(550);
		v.performClick();
	}

	/** Picks the date in the DatePickerDialog just shown, days from today. */
	static String pickDate(int days) {
		Calendar c = Calendar.getInstance();
		// Calendar handles the roll-over, e.g. into the next month or year.
		c.add(Calendar.DAY_OF_MONTH, days);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar's month is zero-based, the same as the dialog's, so it is passed unchanged.
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the dialog's date listener before the test goes on.
		ShadowLooper.idleMainLooper();
		// The returned text is year-month-day with the month shifted to one-based and no zero
		// padding; the apply test parses it with "yyyy-M-d" and formats it as "%tF" to compare
		// with the stored appointmenttime.
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	static void toast(String text) {
		// The toast comes from an asynchronous reply, so it is waited for rather than read at
		// once.
		TestSupport.until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void applyStoresTheRepairAndTellsTheManagers() throws Exception {
		// The manager account is logged into its own XMPP inbox before the apply, so the
		// notification can be read from it; try-with-resources closes it afterwards.
		try (XmppInbox manager = new XmppInbox("13900000009", "admin888")) {
			enter(OWNER, "户主", "1", "1");
			WYBXActivity a = Robolectric.buildActivity(WYBXActivity.class).setup().get();
			TestSupport.until("the apply page", () -> a.findViewById(R.id.btn_bx_commit) != null);
			Spinner types = (Spinner) a.findViewById(R.id.sp_other);
			TestSupport.until("the repair types", () -> types.getAdapter() != null);
			assertEquals(4, types.getAdapter().getCount());
			// Selection 1 of the four types is stored as typeid "2".
			types.setSelection(1);
			// This layout opens the DatePickerDialog that pickDate answers.
			tap(a.findViewById(R.id.relativeLayout7));
			String day = pickDate(1);
			((EditText) a.findViewById(R.id.et_desc)).setText("窗户把手坏了");
			tap(a.findViewById(R.id.btn_bx_commit));
			TestSupport.until("the apply sent", a::isFinishing);

			Map<String, String> r = server.state.repairs.get(server.state.repairs.size() - 1);
			assertEquals("1", r.get("room_id"));
			assertEquals("2", r.get("typeid"));
			assertEquals("窗户把手坏了", r.get("question"));
			assertEquals(String.format("%tF", new java.text.SimpleDateFormat("yyyy-M-d").parse(day)), r.get("appointmenttime"));
			// The time slot is never touched, so the stored value is the default first slot.
			assertEquals("上午 8:00-12:00", r.get("quantertime"));
			assertEquals("您有一条新的报修申请，请注意查看并及时处理！", manager.next());
		}
	}

	@Test
	public void applyRefusals() throws Exception {
		// a cell without repair types offers only "其他"
		State.where(server.state.repairTypes, "cell_id", "1").forEach(server.state.repairTypes::remove);
		enter(OWNER, "户主", "1", "1");
		WYBXActivity a = Robolectric.buildActivity(WYBXActivity.class).setup().get();
		toast("抱歉，您当前小区暂无其他报修类型");
		Spinner types = (Spinner) a.findViewById(R.id.sp_other);
		assertEquals(1, types.getAdapter().getCount());
		assertEquals("其他", types.getAdapter().getItem(0));
		tap(a.findViewById(R.id.btn_bx_commit));
		// The refusal is read right after the tap with no wait, so it is given before any server
		// call.
		assertEquals("请至少选择一个报修类型", ShadowToast.getTextOfLatestToast());

		// the role 其他 may not apply
		enter("13800000002", "其他", "3", "1");
		WYBXActivity b = Robolectric.buildActivity(WYBXActivity.class).setup().get();
		toast("对不起，你没有权限进行报修");
		tap(b.findViewById(R.id.btn_bx_commit));
		assertEquals("对不起，您没有报修权限", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingWhileTheSessionIsAskedAgain() throws Exception {
		enter(OWNER, "户主", "1", "1");
		ActivityController<WYBXActivity> c = Robolectric.buildActivity(WYBXActivity.class).setup();
		WYBXActivity a = c.get();
		TestSupport.until("the apply page", () -> a.findViewById(R.id.btn_bx_commit) != null);
		Spinner types = (Spinner) a.findViewById(R.id.sp_other);
		TestSupport.until("the repair types", () -> types.getAdapter() != null);
		tap(a.findViewById(R.id.relativeLayout7));
		pickDate(1);
		((EditText) a.findViewById(R.id.et_desc)).setText("窗户把手坏了");
		// the apply after an expiry asks the session again, and the screen goes meanwhile
		server.dropSessions(OWNER);
		tap(a.findViewById(R.id.btn_bx_commit));
		Dialog sending = ShadowDialog.getLatestDialog();
		TestSupport.until("the expiry", () -> !sending.isShowing());
		// The screen is destroyed while the session request is still pending; the test passes if
		// that request then finishes without throwing.
		c.pause().stop().destroy();
		TestSupport.untilQueuedTasksRan("the session's answer");
	}

	@Test
	public void pagerTabsShowQueryAndApplyAndTheQueryFilters() throws Exception {
		enter(OWNER, "户主", "1", "1");
		ViewPagerActivity a = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		TestSupport.until("the query page", () -> a.findViewById(R.id.lv_bx) != null);
		ListView list = (ListView) a.findViewById(R.id.lv_bx);
		// Room 1 has three repairs in the seed data.
		TestSupport.until("the room's repairs", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

		((EditText) a.findViewById(R.id.et_serch_repair)).setText("门窗");
		a.findViewById(R.id.im_repair_search).performClick();
		TestSupport.until("the filtered list", () -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("门窗维修", ((TextView) row.findViewById(R.id.repair_title)).getText().toString());
		assertEquals("处理中", ((TextView) row.findViewById(R.id.repair_progress)).getText().toString());
		list.performItemClick(row, 0, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(RepairDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", detail.getStringExtra("id"));

		a.findViewById(R.id.tv_tab_2).performClick();
		TestSupport.until("the apply tab", () -> a.findViewById(R.id.btn_bx_commit) != null);
		// The second tab shows pager item 1.
		assertEquals(1, ((android.support.v4.view.ViewPager) a.findViewById(R.id.vPager1)).getCurrentItem());
		TestSupport.until("the repair types", () -> ((Spinner) a.findViewById(R.id.sp_other)).getAdapter() != null);

		// the apply page made again after a far tab: each repair type once
		((android.support.v4.view.ViewPager) a.findViewById(R.id.vPager1)).setCurrentItem(3, false); // the tab without its slide: the far tabs go
		assertEquals(null, a.findViewById(R.id.btn_bx_commit));
		a.findViewById(R.id.tv_tab_2).performClick();
		TestSupport.until("the repair types again", () -> a.findViewById(R.id.sp_other) != null && ((Spinner) a.findViewById(R.id.sp_other)).getAdapter() != null);
		// After it is made again, the apply page must still list each of the four types once, not
		// twice.
		assertEquals(4, ((Spinner) a.findViewById(R.id.sp_other)).getAdapter().getCount());
	}

	/** The detail of repair 2 (处理中) as BXCXFragment hands it on. */
	Intent detailOf(String id) throws Exception {
		// Builds a new query screen, clicks every row whose item map has that id, and returns the
		// intent the screen started for it.
		ViewPagerActivity a = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.lv_bx);
		TestSupport.until("the room's repairs", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (id.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("id"))) list.performItemClick(null, i, 0);
		}
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void doneThenEvaluateThenEvaluateDetail() throws Exception {
		enter(OWNER, "户主", "1", "1");
		RepairDetail d = Robolectric.buildActivity(RepairDetail.class, detailOf("2")).setup().get();
		assertEquals("处理中", ((TextView) d.findViewById(R.id.repair_state)).getText().toString());
		// On a repair in progress this button marks it done (state "4") and then opens the
		// evaluation.
		d.findViewById(R.id.btn_pingjia).performClick();
		TestSupport.until("the repair marked done", d::isFinishing);
		Map<String, String> r = State.find(server.state.repairs, "id", "2");
		assertEquals("4", r.get("state"));

		Intent next = shadowOf(d).getNextStartedActivity();
		assertEquals(RepairEvaluate.class.getName(), next.getComponent().getClassName());
		RepairEvaluate e = Robolectric.buildActivity(RepairEvaluate.class, next).setup().get();
		// Committing without a rating is refused at once, before any call.
		e.findViewById(R.id.btn_evalute_commit).performClick();
		assertEquals("请您为服务勾选评级，谢谢", ShadowToast.getTextOfLatestToast());
		((RatingBar) e.findViewById(R.id.ratingBar1)).setRating(4);
		((EditText) e.findViewById(R.id.repair_idea)).setText("修得很快");
		e.findViewById(R.id.btn_evalute_commit).performClick();
		TestSupport.until("the rating stored", e::isFinishing);
		// r is the live server row, so the rating stored by the screen shows here.
		assertEquals("4", r.get("evaluate_level"));
		assertEquals("修得很快", r.get("evaluate_content"));

		RepairDetail again = Robolectric.buildActivity(RepairDetail.class, detailOf("2")).setup().get();
		assertEquals("已处理", ((TextView) again.findViewById(R.id.repair_state)).getText().toString());
		// Once evaluated, the detail shows the repair as handled and the same button offers a
		// follow-up evaluation.
		assertEquals("追评", ((TextView) again.findViewById(R.id.btn_pingjia)).getText().toString());
		again.findViewById(R.id.relativeLayout_repair_content).performClick();
		EvaluateDetail ed = Robolectric.buildActivity(EvaluateDetail.class, shadowOf(again).getNextStartedActivity()).setup().get();
		assertEquals(4f, ((RatingBar) ed.findViewById(R.id.ra_repair_level1)).getRating(), 0);
		// The second level stays at zero until a follow-up evaluation is made.
		assertEquals(0f, ((RatingBar) ed.findViewById(R.id.ra_repair_level2)).getRating(), 0);
		assertEquals("修得很快", ((TextView) ed.findViewById(R.id.evaluate_content1)).getText().toString());

		// 追评, then back: the repair's detail again
		again.findViewById(R.id.btn_pingjia).performClick();
		RepairEvaluate follow = Robolectric.buildActivity(RepairEvaluate.class, shadowOf(again).getNextStartedActivity()).setup().get();
		// Leaving the follow-up evaluation goes back to the detail of the same repair.
		follow.findViewById(R.id.btn_evaluate_back).performClick();
		Intent back = shadowOf(follow).getNextStartedActivity();
		assertEquals(RepairDetail.class.getName(), back.getComponent().getClassName());
		assertEquals("2", back.getStringExtra("id"));
	}

	@Test
	public void evaluateAfterADroppedSessionLogsInAgain() throws Exception {
		enter(OWNER, "户主", "1", "1");
		// The evaluation screen is opened straight by id; the server refuses it because the repair
		// is not in the user's room.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RepairEvaluate.class).putExtra("id", "4");
		// repair 4 is a handled repair of room 3, not of my room: refused by the server
		RepairEvaluate other = Robolectric.buildActivity(RepairEvaluate.class, i).setup().get();
		((RatingBar) other.findViewById(R.id.ratingBar1)).setRating(5);
		other.findViewById(R.id.btn_evalute_commit).performClick();
		toast("报修记录不存在");

		RepairEvaluate e = Robolectric.buildActivity(RepairEvaluate.class, new Intent(RuntimeEnvironment.getApplication(), RepairEvaluate.class).putExtras(detailOf("3"))).setup().get();
		// The old session id is kept to see when the re-login has replaced it.
		String old = MyHttpClient.JSESSIONID;
		server.dropSessions(OWNER);
		RatingBar bar = (RatingBar) e.findViewById(R.id.ratingBar1);
		bar.setRating(3);
		e.findViewById(R.id.btn_evalute_commit).performClick();
		toast("连接超时，正在尝试重连...");
		// GetSessionTask logs in again and refreshes the screen
		TestSupport.until("the new session", () -> !old.equals(MyHttpClient.JSESSIONID) && e.findViewById(R.id.ratingBar1) != bar);
		((RatingBar) e.findViewById(R.id.ratingBar1)).setRating(3);
		e.findViewById(R.id.btn_evalute_commit).performClick();
		TestSupport.until("the follow-up rating stored", e::isFinishing);
		// For repair 3 this rating is stored as evaluate_level2.
		assertEquals("3", State.find(server.state.repairs, "id", "3").get("evaluate_level2"));
	}
}
