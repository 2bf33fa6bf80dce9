/*
 * Robolectric tests for room grants: an owner grants a room and lists, deletes and extends grants,
 * a resident asks an owner for a room, and an owner answers a request. Each test resets the
 * in-process backend server, enters as a user and room through DoRepairTest.enter, drives
 * ViewPagerActivity and the grant screens, then checks the server's member rows and, through
 * XmppInbox, the chat message the other party receives. Helpers pick values from the app's
 * PickDialog, open a grant tab and fill the grant form; dates come from DoRepairTest.pickDate as a
 * day offset from today.
 */
package com.fenlenia.dgj;

import static com.fenlenia.dgj.DoRepairTest.enter;
import static com.fenlenia.dgj.DoRepairTest.pickDate;
import static com.fenlenia.dgj.DoRepairTest.tap;
import static com.fenlenia.dgj.DoRepairTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.State;

import com.fenlenia.dgj.activity.AccreditMessage;
import com.fenlenia.dgj.activity.ApplyAuth;
import com.fenlenia.dgj.activity.CellList;
import com.fenlenia.dgj.activity.ChooseCell;
import com.fenlenia.dgj.activity.ModifyTime;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.ViewPagerActivity;
import com.fenlenia.dgj.manager.XmppConnectionManager;

/** Room grants: grant, list, delete and change grants, ask an owner for a room, answer a request. */
@RunWith(DgjTestRunner.class)
public class GrantTest {
	/**
	 * Set per test from TestSupport.server(), so member() reads the same backend the app talks to.
	 */
	BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		server.reset();
	}

	/** The member row of the user in the room, or null. */
	Map<String, String> member(String roomId, String userId) {
		// Returns the first member row of the room for that user, or null once a grant is gone or
		// was never made.
		for (Map<String, String> m : State.where(server.state.members, "room_id", roomId))
			if (m.get("user_id").equals(userId)) return m;
		return null;
	}

	/** Taps the row with that text in the PickDialog just shown (its list arrives after a delay). */
	static void pick(String text) {
		// Takes whatever dialog is latest, so it must run right after the tap that opens the
		// picker.
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) d.findViewById(R.id.lv_pick);
		TestSupport.until("the pick list", () -> lv.getAdapter() != null);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (text.equals(lv.getAdapter().getItem(i))) lv.performItemClick(null, i, 0);
		// A matching click closes the dialog; if nothing matched, it stays open and this fails.
		assertTrue(!d.isShowing());
	}

	/** ViewPagerActivity on its grant tabs: 2 grant, 3 the room's grants. */
	static ViewPagerActivity tab(int tab, int viewId) {
		ViewPagerActivity a = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		// Any tab number other than 2 opens tv_tab_4; each call builds a new activity.
		a.findViewById(tab == 2 ? R.id.tv_tab_3 : R.id.tv_tab_4).performClick();
		// The page's views come up after the tab click, so the wait needs the view to exist and be
		// shown.
		TestSupport.until("the grant tab", () -> a.findViewById(viewId) != null && a.findViewById(viewId).isShown());
		return a;
	}

	static void fillGrant(Activity a, String name, String phone, int days) throws Exception {
		// Order of the form: role from the picker, name, phone, expiry date, then submit; days
		// goes to pickDate, so 0 picks today, which the screen refuses.
		tap(a.findViewById(R.id.relativeLayout_sp));
		pick("租客");
		((EditText) a.findViewById(R.id.et_name)).setText(name);
		((EditText) a.findViewById(R.id.et_acc_phonenum)).setText(phone);
		tap(a.findViewById(R.id.im_time));
		pickDate(days);
		tap(a.findViewById(R.id.btn_sq_commit));
	}

	@Test
	public void ownerGrantsTheRoomAndTheGranteeIsTold() throws Exception {
		// The grantee's inbox is opened before the owner acts so it can receive the notice, and
		// try-with-resources closes it.
		try (XmppInbox grantee = new XmppInbox("13800000003", "123456")) {
			enter("13800000001", "户主", "1", "1");
			ViewPagerActivity a = tab(2, R.id.btn_sq_commit);
			fillGrant(a, "王强", "13800000003", 30);
			// The grant screen finishes only after the server has accepted the grant.
			TestSupport.until("the grant", a::isFinishing);
			Map<String, String> m = member("1", "10003");
			assertEquals("租客", m.get("role"));
			assertEquals("王强", m.get("name"));
			assertTrue(grantee.next().contains("授权通过"));
		}
	}

	@Test
	public void grantRefusals() throws Exception {
		enter("13800000001", "户主", "1", "1");
		ViewPagerActivity a = tab(2, R.id.btn_sq_commit);
		// 0 days is today: refused on the device with a toast, nothing sent.
		fillGrant(a, "王强", "13800000003", 0);
		assertEquals("授权期限选择有误，请选择今天之后的日期", ShadowToast.getTextOfLatestToast());
		// Granting to one's own phone is also refused on the device.
		fillGrant(a, "张伟", "13800000001", 3);
		assertEquals("对不起，您不能对自己授权", ShadowToast.getTextOfLatestToast());
		// a family member is not the room's owner: the server refuses
		enter("13800000002", "户主", "1", "1");
		ViewPagerActivity b = tab(2, R.id.btn_sq_commit);
		fillGrant(b, "王强", "13800000003", 3);
		toast("只有户主才能授权");
		// No member row means the server wrote nothing for the refused grant.
		assertNull(member("1", "10003"));
	}

	@Test
	public void ownerListsDeletesAndChangesGrants() throws Exception {
		enter("13800000001", "户主", "1", "1");
		ViewPagerActivity a = tab(3, R.id.lv_sqcx);
		ListView lv = (ListView) a.findViewById(R.id.lv_sqcx);
		TestSupport.until("the grants", () -> lv.getAdapter() != null);
		// The seed holds two grants for room 1.
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("家人", ((TextView) row.findViewById(R.id.tv_room_role)).getText().toString());
		assertEquals("13800000002", ((TextView) row.findViewById(R.id.tv_room_phone)).getText().toString());
		assertEquals("[截止日期：2030-12-31]", ((TextView) row.findViewById(R.id.tv_room_overtime)).getText().toString());

		// delete 赵敏's grant
		View second = lv.getAdapter().getView(1, null, lv);
		second.findViewById(R.id.im_del).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// In this dialog the negative button is the one that confirms the deletion.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		toast("删除成功");
		assertNull(member("1", "10004"));
		// The row leaves the adapter once the server confirms.
		assertEquals(1, lv.getAdapter().getCount());

		// change 李娜's expiry
		Thread.sleep(550);
		// The row view is the one built before the deletion; position 0 decides which grant is
		// opened, now the only one left.
		lv.performItemClick(row, 0, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ModifyTime.class.getName(), i.getComponent().getClassName());
		ModifyTime mt = Robolectric.buildActivity(ModifyTime.class, i).setup().get();
		tap(mt.findViewById(R.id.relativeLayout_time2));
		// -1 picks yesterday, refused when committing.
		pickDate(-1);

		tap(mt.findViewById(R.id.btn_time_commit));
		assertEquals("授权期限选择有误，请选择今天之后的日期", ShadowToast.getTextOfLatestToast());
		tap(mt.findViewById(R.id.relativeLayout_time2));
		String day = pickDate(60);
		tap(mt.findViewById(R.id.btn_time_commit));
		TestSupport.until("the new expiry", mt::isFinishing);
		// pickDate returns the day as yyyy-M-d, while the server stores yyyy-MM-dd, so the day is
		// parsed and reformatted with %tF: a single-digit month or day gains a leading zero.
		assertEquals(String.format("%tF", new java.text.SimpleDateFormat("yyyy-M-d").parse(day)), member("1", "10002").get("effectivetime"));
	}

	@Test
	public void ownerDeletesTwoGrantsOneRightAfterTheOther() throws Exception {
		enter("13800000001", "户主", "1", "1");
		ViewPagerActivity a = tab(3, R.id.lv_sqcx);
		ListView lv = (ListView) a.findViewById(R.id.lv_sqcx);
		TestSupport.until("the grants", () -> lv.getAdapter() != null);
		for (int i = 0; i < 2; i++) { // the second confirmed before the first reply
			lv.getAdapter().getView(i, null, lv).findViewById(R.id.im_del).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		// Both deletions are in flight together; the wait covers both replies before the member
		// rows are checked.
		TestSupport.until("both rows gone", () -> lv.getAdapter().getCount() == 0);
		assertNull(member("1", "10002"));
		assertNull(member("1", "10004"));
	}

	@Test
	public void leavingWhileTheSessionIsAskedAgain() throws Exception {
		enter("13800000001", "户主", "1", "1");
		ActivityController<ViewPagerActivity> c = Robolectric.buildActivity(ViewPagerActivity.class).setup();
		((ViewPager) c.get().findViewById(R.id.vPager1)).setCurrentItem(3, false); // the tab without its slide: the far tabs go
		ListView lv = (ListView) c.get().findViewById(R.id.lv_sqcx);
		TestSupport.until("the grants", () -> lv.getAdapter() != null);
		// back on the screen after the session expired: the session is asked again, and the screen goes meanwhile
		server.dropSessions("13800000001");
		c.pause().resume();
		Dialog loading = ShadowDialog.getLatestDialog();
		TestSupport.until("the expiry", () -> !loading.isShowing());
		// The screen is destroyed while the session's answer may still be pending.
		c.pause().stop().destroy();
		// Running the queued tasks lets a late answer reach the destroyed screen inside this test,
		// where any failure it causes would surface.
		TestSupport.untilQueuedTasksRan("the session's answer");
	}

	@Test
	public void residentWithNoRoomAsksAnOwnerOfAnyCell() throws Exception {
		try (XmppInbox owner = new XmppInbox("13800000001", "123456")) {
			// The owner's inbox has its own connection; the app's connection is closed and
			// reopened as the applicant so the request goes out from that account.
			TestSupport.disconnect(XmppConnectionManager.getInstance().getConnection());
			TestSupport.login("13800000005", "123456");
			XmppInbox.connectApp("13800000005", "123456");
			// A user with no room sees an apply button on the grant tab.
			ViewPagerActivity home = tab(2, R.id.btn_goto_apply);
			tap(home.findViewById(R.id.btn_goto_apply));
			ApplyAuth apply = Robolectric.buildActivity(ApplyAuth.class, shadowOf(home).getNextStartedActivity()).setup().get();
			tap(apply.findViewById(R.id.relativeLayout_cell));
			Intent toChoose = shadowOf(apply).getNextStartedActivity();
			ChooseCell choose = Robolectric.buildActivity(ChooseCell.class, toChoose).setup().get();
			choose.findViewById(R.id.cellname).performClick();
			Intent toCells = shadowOf(choose).getNextStartedActivity();
			assertEquals(CellList.class.getName(), toCells.getComponent().getClassName());
			CellList cells = Robolectric.buildActivity(CellList.class, toCells).setup().get();
			ListView lv = (ListView) cells.findViewById(R.id.country_lvcountry);
			TestSupport.until("every cell", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
			lv.performItemClick(null, 0, 0);
			assertTrue(cells.isFinishing());
			// Results do not pass between separately built activities here, so the list's result
			// is handed to the chooser by hand.
			shadowOf(choose).receiveResult(toCells, shadowOf(cells).getResultCode(), shadowOf(cells).getResultIntent());
			assertEquals("翠苑小区", ((TextView) choose.findViewById(R.id.cellname)).getText().toString());
			int[] levels = {R.id.builder, R.id.unit, R.id.floor, R.id.num};
			String[] picks = {"A座", "1单元", "1层", "101"};
			for (int k = 0; k < levels.length; k++) {
				// The previous dialog is kept so each wait ends only when the next level's picker
				// appears.
				Dialog before = ShadowDialog.getLatestDialog();
				choose.findViewById(levels[k]).performClick();
				TestSupport.until("the list of " + picks[k], () -> ShadowDialog.getLatestDialog() != before);
				pick(picks[k]);
			}
			choose.findViewById(R.id.btn_choosecell_commit).performClick();
			shadowOf(apply).receiveResult(toChoose, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
			// The room name joins the community and all four picked levels.
			assertEquals("翠苑小区A座1单元1层101", ((TextView) apply.findViewById(R.id.room_name)).getText().toString());

			((EditText) apply.findViewById(R.id.et_master_name)).setText("张伟");
			((EditText) apply.findViewById(R.id.et_master_num)).setText("13800000009");
			((EditText) apply.findViewById(R.id.et_apply_name)).setText("陈晨");
			// An owner phone that does not match the room is refused by the server with a toast.
			tap(apply.findViewById(R.id.btn_apply_commit));
			toast("户主姓名或手机号与该房间不符");
			((EditText) apply.findViewById(R.id.et_master_num)).setText("13800000001");
			tap(apply.findViewById(R.id.btn_apply_commit));
			TestSupport.until("the request sent", apply::isFinishing);
			String body = owner.next();
			// The body is the failure message, so a mismatch shows what arrived.
			assertTrue(body, body.contains("申请授权") && body.contains("13800000005") && body.contains("\"roomid\":\"6\""));
		}
	}

	@Test
	public void ownerApprovesOrRefusesARequest() throws Exception {
		try (XmppInbox applicant = new XmppInbox("13800000004", "123456")) {
			enter("13800000003", "户主", "3", "1");
			// The request a message would open, built by hand and still marked undispose.
			Intent request = new Intent(RuntimeEnvironment.getApplication(), AccreditMessage.class).putExtra("id", "m1")
					.putExtra("sendTime", "2024-06-01 10:00:00").putExtra("cellName", "阳光花园1栋1单元2层201")
					.putExtra("applyName", "赵敏").putExtra("applyNum", "13800000004").putExtra("applyType", "租客")
					.putExtra("dispose", "undispose");
			AccreditMessage refuse = Robolectric.buildActivity(AccreditMessage.class, request).setup().get();
			// Refusing finishes at once with a toast and adds no member row.
			refuse.findViewById(R.id.btn_refuse).performClick();
			assertEquals("处理完成", ShadowToast.getTextOfLatestToast());
			assertTrue(refuse.isFinishing());
			assertNull(member("3", "10004"));

			// The same request opened again for approval, with an expiry 90 days ahead.
			AccreditMessage ok = Robolectric.buildActivity(AccreditMessage.class, request).setup().get();
			assertEquals("赵敏", ((TextView) ok.findViewById(R.id.apply_name)).getText().toString());
			tap(ok.findViewById(R.id.relativeLayout_timepicker));
			pickDate(90);
			ok.findViewById(R.id.btn_pass).performClick();
			TestSupport.until("the approval", ok::isFinishing);
			assertEquals("租客", member("3", "10004").get("role"));
			// The applicant's inbox gets the approval notice.
			assertTrue(applicant.next().contains("您的申请授权已被通过!"));
		}
	}
}
