/*
 * Drives the bill screens under Robolectric against the test server, changing the server's bill
 * records between steps to see the lists follow. Each test starts from reset seed data with user
 * 13800000001 logged in. Helpers find rows by their shown text, simulate a pull gesture, and host
 * ZDXXFragment in a bare FragmentActivity. Network answers are awaited with TestSupport.until,
 * while local refusals are read straight after the click.
 */
package com.fenlenia.dgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.State;

import com.fenlenia.dgj.activity.BillDetail;
import com.fenlenia.dgj.activity.BillList;
import com.fenlenia.dgj.activity.HuJiaoZhongXin_activity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.fragment.ZDXXFragment;

/** Bills: BillList's two tabs and pull refresh, BillDetail's selection and pay answers, bills by year (ZDXXFragment). */
@RunWith(DgjTestRunner.class)
public class BillTest {

	@Before
	public void setUp() throws Exception {
		// The reset comes first, so that changes earlier tests made to bills or sessions are gone
		// before logging in.
		TestSupport.server().reset();
		TestSupport.login("13800000001", "123456");
	}

	private static int rows(ListView lv) {
		// The adapter counts header views as well, so they are subtracted from the total.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The shown row whose bill_state (BillList) or bill_name (BillDetail) reads so. */
	private static View row(ListView lv, int id, String value) {
		// Looks only at the rows currently laid out, not at every item in the adapter.
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i);
			if (v.findViewById(id) != null && value.equals(text(v, id))) return v;
		}
		throw new AssertionError("no row " + value);
	}

	private static void pull(ListView lv) {
		long t = SystemClock.uptimeMillis();
		// A drag from y 10 to y 300 moves 290 pixels down before release, enough to start a
		// refresh.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 300, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	private static Map<String, String> bill(String id) {
		// Returns the server's live record, so a put on it changes what the next request sees.
		return State.find(TestSupport.server().state.bills, "id", id);
	}

	@Test
	public void unpaidAndPaidTabsPullRefreshAndCallCentre() {
		final BillList list = Robolectric.buildActivity(BillList.class).setup().get();
		final ListView unpaid = (ListView) list.findViewById(R.id.bill_refreshview_nopay);
		final ListView paid = (ListView) list.findViewById(R.id.bill_refreshview_pay);
		TestSupport.until("the unpaid bills", () -> rows(unpaid) == 4);
		// bill 4 has its 物业费 paid already: 289.90 - 180.00 left
		assertEquals("1栋1单元101", text(row(unpaid, R.id.bill_state, "-109.90"), R.id.bill_name));
		// Fails unless some row shows this amount.
		row(unpaid, R.id.bill_state, "-266.40");

		list.findViewById(R.id.bill_pay_layout).performClick();
		// Switching tabs hides the unpaid list and loads the paid one.
		assertEquals(View.GONE, unpaid.getVisibility());
		TestSupport.until("the paid bills", () -> rows(paid) == 4);
		row(paid, R.id.bill_state, "289.90");

		// the property office marks bill 5 paid; the unpaid tab's pull shows it gone
		bill("5").put("state", "1");
		list.findViewById(R.id.bill_nopay_layout).performClick();
		final TextView head = (TextView) unpaid.findViewById(R.id.refresh_head_tv);
		pull(unpaid);
		// The header shows its refreshing text right after the release.
		assertEquals("正在刷新", head.getText().toString());
		// Once the refresh is done there is one bill fewer and the header text is cleared.
		TestSupport.until("the refresh", () -> rows(unpaid) == 3 && head.getText().length() == 0);

		// logged in elsewhere (HTTP 1111, not JSON): the header comes back so that a pull can retry
		TestSupport.server().newSession("13800000001");
		pull(unpaid);
		TestSupport.until("the header after 1111", () -> head.getText().length() == 0);
		// a dropped session: the refusal is shown and the header comes back
		TestSupport.server().dropSessions("13800000001");
		pull(unpaid);
		TestSupport.until("the refusal", () -> head.getText().length() == 0);
		assertEquals("非法用户禁止访问", ShadowToast.getTextOfLatestToast());
		// The refused refresh keeps the three rows it had.
		assertEquals(3, rows(unpaid));

		// The phone image opens the call centre.
		list.findViewById(R.id.img_photo).performClick();
		assertEquals(HuJiaoZhongXin_activity.class.getName(),
				Shadows.shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void detailSelectsUnpaidItemsPaysAndRefreshesTheList() {
		State.find(TestSupport.server().state.billItems, "id", "13").put("price", "23.55"); // bill 4's 水费, with cents
		final BillList list = Robolectric.buildActivity(BillList.class).setup().get();
		final ListView unpaid = (ListView) list.findViewById(R.id.bill_refreshview_nopay);
		TestSupport.until("the unpaid bills", () -> rows(unpaid) == 4);
		// The added cents raise bill 4's owed amount from 109.90 to 109.95, which picks out its
		// row.
		row(unpaid, R.id.bill_state, "-109.95").findViewById(R.id.relativeLayout_item).performClick();
		// The list opens the detail for a result, so the Intent comes from the started-for-result
		// record.
		Intent open = Shadows.shadowOf(list).getNextStartedActivityForResult().intent;

		final BillDetail detail = Robolectric.buildActivity(BillDetail.class, open).setup().get();
		final ListView items = (ListView) detail.findViewById(R.id.lv_bill_detail);
		TestSupport.until("the bill's items", () -> items.getAdapter() != null && items.getChildCount() == 3);
		assertEquals("2024年2月1栋1单元101", text(detail.getWindow().getDecorView(), R.id.current_house));
		TextView sum = (TextView) detail.findViewById(R.id.tv_bill_detail);
		// All unpaid items start selected: 电费 86.40 + 水费 23.55 = 109.95, and the paid 物业费 does not
		// count.
		assertEquals(" 109.95", sum.getText().toString());
		assertEquals("180.00", text(row(items, R.id.bill_name, "       物业费"), R.id.bill_price));

		// Each click toggles one item: 109.95 - 86.40 = 23.55, then 0.00 once nothing is chosen.
		row(items, R.id.bill_name, "       电费").findViewById(R.id.relativeLayout1).performClick();
		assertEquals(" 23.55", sum.getText().toString());
		row(items, R.id.bill_name, "       水费").findViewById(R.id.relativeLayout1).performClick();
		assertEquals(" 0.00", sum.getText().toString());
		detail.findViewById(R.id.btn_pay).performClick();
		// Paying with nothing chosen is refused locally.
		assertEquals("没有要支付的费用！", ShadowToast.getTextOfLatestToast());
		row(items, R.id.bill_name, "       水费").findViewById(R.id.relativeLayout1).performClick();
		assertEquals(" 23.55", sum.getText().toString());
		detail.findViewById(R.id.btn_pay).performClick();
		// With an amount chosen, payment is refused because the feature is not offered for this
		// community.
		assertEquals("您的小区暂时未开通此功能!", ShadowToast.getTextOfLatestToast());
		// a row redrawn keeps its choice: 电费 comes back with its price
		items.invalidateViews();
		TestSupport.until("the rows redrawn", () -> !items.isLayoutRequested());
		row(items, R.id.bill_name, "       电费").findViewById(R.id.relativeLayout1).performClick();
		assertEquals(" 109.95", sum.getText().toString());

		detail.findViewById(R.id.btn_bill__back).performClick();
		assertTrue(detail.isFinishing());
		// Back sets result code 1000, which the list answers below by reloading.
		assertEquals(1000, Shadows.shadowOf(detail).getResultCode());
		bill("4").put("state", "1");
		// Handing the result to the list makes it fetch again, and with bill 4 now paid, one row
		// goes.
		Shadows.shadowOf(list).receiveResult(open, 1000, Shadows.shadowOf(detail).getResultIntent());
		TestSupport.until("the list refreshed", () -> rows(unpaid) == 3);
		// every bill paid: the refresh empties the list
		for (Map<String, String> b : TestSupport.server().state.bills) b.put("state", "1");
		Shadows.shadowOf(list).receiveResult(open, 1000, Shadows.shadowOf(detail).getResultIntent());
		TestSupport.until("the list emptied", () -> rows(unpaid) == 0);
	}

	/** ZDXXFragment in a bare host, as a pager tab shows it. */
	private static ActivityController<FragmentActivity> zdxx() {
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		// executePendingTransactions attaches the fragment before returning, so its views can be
		// found at once.
		c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ZDXXFragment()).commit();
		c.get().getSupportFragmentManager().executePendingTransactions();
		return c;
	}

	@Test
	public void leavingWhileTheSessionIsAskedAgain() {
		DGJApplication app = DGJApplication.getInstance();
		LoginConfig config = app.getLoginConfig();
		// Room 1 with role 户主 gives access to the room's bills.
		config.setCurrentRoomId("1");
		config.setRole("户主");
		app.saveLoginConfig(config);
		ActivityController<FragmentActivity> c = zdxx();
		final ListView lv = (ListView) c.get().findViewById(R.id.lv_zdxx);
		TestSupport.until("the room's bills", () -> lv.getAdapter() != null);
		// the search after an expiry asks the session again, and the screen goes meanwhile
		TestSupport.server().dropSessions("13800000001");
		c.get().findViewById(R.id.im_query_zdxx).performClick();
		final Dialog loading = ShadowDialog.getLatestDialog();
		// The loading dialog closes once the expiry is seen, while the session is still being
		// asked for again.
		TestSupport.until("the expiry", () -> !loading.isShowing());
		// The screen is destroyed before the session's answer is handled; the test passes if that
		// late answer does not throw.
		c.pause().stop().destroy();
		TestSupport.untilQueuedTasksRan("the session's answer");
	}

	@Test
	public void billsByYearOpenTheDetail() {
		DGJApplication app = DGJApplication.getInstance();
		LoginConfig config = app.getLoginConfig();
		config.setCurrentRoomId("1");
		config.setRole("户主");
		app.saveLoginConfig(config);
		final FragmentActivity host = zdxx().get();
		final ListView lv = (ListView) host.findViewById(R.id.lv_zdxx);
		// Room 1 has six bills across all years.
		TestSupport.until("the room's bills", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 6);

		EditText year = (EditText) host.findViewById(R.id.query_zd);
		year.setText("1899");
		host.findViewById(R.id.im_query_zdxx).performClick();
		// A year that is not plausible is refused locally.
		assertEquals("请输入正确的年份", ShadowToast.getTextOfLatestToast());
		year.setText("2020");
		host.findViewById(R.id.im_query_zdxx).performClick();
		// A year with no bills empties the list and shows a toast saying so.
		TestSupport.until("the empty year", () -> lv.getAdapter().getCount() == 0);
		assertEquals("2020年没有账单", ShadowToast.getTextOfLatestToast());
		year.setText("2024");
		host.findViewById(R.id.im_query_zdxx).performClick();
		TestSupport.until("the year's bills", () -> lv.getAdapter().getCount() == 3);

		year.setText("");
		host.findViewById(R.id.im_query_zdxx).performClick();
		// An empty year field shows all six bills again.
		TestSupport.until("the room's bills again", () -> lv.getAdapter().getCount() == 6);
		int at = -1;
		for (int i = 0; i < 6; i++) {
			@SuppressWarnings("unchecked")
			Map<String, Object> b = (Map<String, Object>) lv.getAdapter().getItem(i);
			// Finds the position of the bill for month 2 of that year, whose detail is checked
			// below.
			if ("2024".equals(b.get("year")) && "2".equals(b.get("month"))) at = i;
		}
		TestSupport.forgetStarted(); // the login's main screen
		// The detail opens only after a request, so its start is awaited.
		lv.performItemClick(null, at, 0);
		TestSupport.until("the detail", () -> Shadows.shadowOf(host).peekNextStartedActivity() != null);
		BillDetail detail = Robolectric.buildActivity(BillDetail.class, Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
		assertEquals("2024年2月1栋1单元101", text(detail.getWindow().getDecorView(), R.id.current_house));
		// With the prices unchanged: 289.90 - 180.00 = 109.90 owed.
		assertEquals(" 109.90", ((TextView) detail.findViewById(R.id.tv_bill_detail)).getText().toString());
		final ListView items = (ListView) detail.findViewById(R.id.lv_bill_detail);
		TestSupport.until("the bill's items", () -> items.getAdapter() != null && items.getAdapter().getCount() == 3);

		// Any role other than 户主 is refused, both when the fragment opens and on each search.
		config.setRole("其他");
		app.saveLoginConfig(config);
		FragmentActivity other = zdxx().get();
		assertEquals("对不起，您没有权限查看账单详情", ShadowToast.getTextOfLatestToast());
		// nor through the search, with or without a year
		for (String y : new String[] { "", "2024" }) {
			((EditText) other.findViewById(R.id.query_zd)).setText(y);
			int shown = ShadowToast.shownToastCount();
			other.findViewById(R.id.im_query_zdxx).performClick();
			// Exactly one new toast appears per click.
			assertEquals(shown + 1, ShadowToast.shownToastCount());
			assertEquals("对不起，您没有权限查看账单详情", ShadowToast.getTextOfLatestToast());
		}
	}
}
