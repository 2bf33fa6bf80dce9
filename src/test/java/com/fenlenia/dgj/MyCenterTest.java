/*
 * Drives the "my centre" tab of MyMainActivity and the screens it opens under Robolectric, against
 * a BackendServer whose state each test seeds and then inspects. A test logs in, builds
 * activities, presses views through click, and follows each started intent by building its
 * activity with start. Network answers arrive asynchronously, so tests wait with
 * TestSupport.until. Results from an editor go back by hand with receiveResult. Checks cover both
 * what the screens show and the rows the server stored.
 */
package com.fenlenia.dgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.BackendServer;

import com.easemob.chat.EMChatManager;
import com.fenlenia.dgj.activity.FanKuiActivity;
import com.fenlenia.dgj.activity.GetAddressInfoActivity;
import com.fenlenia.dgj.activity.Imagefangda_dilage;
import com.fenlenia.dgj.activity.Login;
import com.fenlenia.dgj.activity.LordAuth;
import com.fenlenia.dgj.activity.ModifyPhone;
import com.fenlenia.dgj.activity.ModifyPwd;
import com.fenlenia.dgj.activity.MyMainActivity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.UserInfo;
import com.fenlenia.dgj.activity.ViewPagerActivity;
import com.fenlenia.dgj.activity.WYBXActivity;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.fragment.MyCenterFragment;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.MyHttpClient;

/** The "my centre" tab and the screens it opens, against the backend replacement. */
@RunWith(DgjTestRunner.class)
public class MyCenterTest {

	/**
	 * One backend for the test, fetched in seed. Tests write seed data into its state (avatars,
	 * versions) and read back what requests stored.
	 */
	private BackendServer server;

	@Before
	public void seed() throws Exception {
		server = TestSupport.server();
		// Resetting first gives every test the same seed data, whatever order the tests run in.
		server.reset();
	}

	@After
	public void restore() throws Exception {
		// Resetting again keeps changes from leaking into the next test, such as a moved account,
		// cleared versions or added feedback rows.
		server.reset();
	}

	/** Clicks as a user would, past the app's 500 ms double-click guard. */
	static void click(View v) throws Exception {
		// lastClickTime is a static field, so it is set with a null target. Setting it to zero
		// makes the next click look far from the last one. Without this, two clicks within 500 ms
		// in one test would be dropped and the assertions after them would fail for an unrelated
		// reason.
		Field f = AndroidTool.class.getDeclaredField("lastClickTime");
		f.setAccessible(true);
		f.setLong(null, 0);
		// performClick returns true only when a listener is attached, so a row with no handler
		// fails here and not at a later assertion.
		assertTrue(v.performClick());
	}

	static String text(Activity a, int id) {
		// The id must name a TextView or one of its subclasses; any other view throws
		// ClassCastException.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Logs in through the real Login screen and forgets the screens and dialogs (memory card) it opened. */
	static void login(String username) {
		// Every seeded account in these tests uses this one password.
		TestSupport.login(username, "123456");
		// Clearing the dialogs and started screens left by the login means later
		// getLatestAlertDialog and getNextStartedActivity calls see only what the test itself
		// caused.
		ShadowAlertDialog.reset();
		TestSupport.forgetStarted();
	}

	static MyMainActivity openCentre() throws Exception {
		// setup runs the activity through create, start and resume, so the tab bar exists before
		// the tab is clicked.
		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		main.findViewById(R.id.rb_tab_mycenter).performClick();
		// The centre's views exist only once its fragment is attached, so the test waits for one
		// of them instead of reading too early.
		TestSupport.until("the my-centre tab", () -> main.findViewById(R.id.personal_name) != null);
		return main;
	}

	/** Starts the screen the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws Exception {
		// The intent must name an explicit component, or getComponent is null and this throws. The
		// unchecked cast is only checked where the caller assigns the result.
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static String next(Activity a) {
		// getNextStartedActivity removes the intent it returns, so repeated calls walk through the
		// started screens in order. When nothing was started this throws NullPointerException.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void tabShowsProfileAndRowsOpenTheirScreens() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 30 by 30 PNG is stored as the avatar. Waiting for a bitmap 30 wide later proves the
		// header loaded this upload and not a placeholder.
		Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		server.state.user("13800000001").put("avatar", server.saveUpload(png.toByteArray(), "image/png"));
		login("13800000001");
		MyMainActivity main = openCentre();
		ImageView head = (ImageView) main.findViewById(R.id.personal_head_img);
		TestSupport.until("the avatar", () -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 30);
		assertEquals("张三", text(main, R.id.personal_name));
		assertEquals("生活愉快", text(main, R.id.personal_qianming));
		assertEquals("积分：120", text(main, R.id.personal_jifen));
		assertEquals(View.VISIBLE, main.findViewById(R.id.personal_exit).getVisibility());
		// rows and screens are parallel arrays: clicking rows[i] must start screens[i]. Keep both
		// the same length and order.
		int[] rows = {R.id.personal_myinfor, R.id.personal_huzhurenzheng, R.id.personal_xiugaimima, R.id.personal_fankui,
				R.id.personal_baoxiu_shouquan, R.id.personal_baoxiu_zhangdan};
		Class<?>[] screens = {UserInfo.class, LordAuth.class, ModifyPwd.class, FanKuiActivity.class,
				ViewPagerActivity.class, WYBXActivity.class};
		for (int i = 0; i < rows.length; i++) {
			click(main.findViewById(rows[i]));
			assertEquals(screens[i].getName(), next(main));
		}
	}

	@Test
	public void offlineTabHidesProfileAndRowsOpenLogin() throws Exception {
		// With no login made, every row below sends the user to Login instead of its own screen.
		TestSupport.freshApp();
		MyMainActivity main = openCentre();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.personal_name).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.personal_exit).getVisibility());
		// The avatar is included: when offline it also leads to Login, not to the large view.
		for (int id : new int[] {R.id.personal_head_img, R.id.personal_myinfor, R.id.personal_huzhurenzheng,
				R.id.personal_xiugaimima, R.id.personal_fankui, R.id.personal_baoxiu_shouquan, R.id.personal_baoxiu_zhangdan}) {
			click(main.findViewById(id));
			assertEquals(Login.class.getName(), next(main));
		}
	}

	@Test
	public void avatarOpensLargeViewWithPlaceholderForEmptyUrl() throws Exception {
		login("13800000001");
		MyMainActivity main = openCentre();
		click(main.findViewById(R.id.personal_head_img));
		Intent intent = shadowOf(main).getNextStartedActivity();
		// This seeded account has no avatar, so the intent carries an empty url.
		assertEquals("", intent.getStringExtra("url"));
		Imagefangda_dilage big = start(intent);
		ImageView iv = (ImageView) big.findViewById(R.id.iv_imagexianshi);
		// For an empty url the viewer sets the placeholder as the background, not the image, and
		// stretches the view to the display width.
		assertEquals(R.drawable.icon_head_pig, shadowOf(iv.getBackground()).getCreatedFromResId());
		assertEquals(big.getWindowManager().getDefaultDisplay().getWidth(), iv.getLayoutParams().width);
		// A click on the picture closes the viewer.
		big.onClick(iv);
		assertTrue(big.isFinishing());
	}

	/** Opens the editor behind a UserInfo row, lets fill change it, saves, and hands the result back. */
	static Activity edit(UserInfo info, int row, Consumer<Activity> fill) throws Exception {
		click(info.findViewById(row));
		// The request intent is kept so the same intent can be passed to receiveResult once the
		// editor finishes.
		ShadowActivity.IntentForResult req = shadowOf(info).getNextStartedActivityForResult();
		Activity editor = start(req.intent);
		fill.accept(editor);
		click(editor.findViewById(R.id.btn_commit));
		// Saving goes over the network, and the editor finishes only after the server answers.
		TestSupport.until("the change to be saved", editor::isFinishing);
		// The two activities are built separately, so nothing delivers the editor's result. It is
		// passed back here, or UserInfo would keep showing the old values.
		shadowOf(info).receiveResult(req.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		return editor;
	}

	@Test
	public void myInfoEditsAreStoredByServerAndShown() throws Exception {
		login("13800000003");
		MyMainActivity main = openCentre();
		click(main.findViewById(R.id.personal_myinfor));
		Intent toInfo = shadowOf(main).getNextStartedActivity();
		UserInfo info = start(toInfo);
		assertEquals("老王", text(info, R.id.tv_userinfo_nickname));
		assertEquals("男", text(info, R.id.tv_userinfo_sex));
		assertEquals("13800000003", text(info, R.id.tv_userinfo_phone));

		Activity nick = edit(info, R.id.rl_userinfo_nickname, a -> type(a, R.id.et_nickname, "王大哥"));
		// Each editor receives the current value as an extra. This checks that the nickname editor
		// was given the old nickname.
		assertEquals("老王", nick.getIntent().getStringExtra("nickname"));
		edit(info, R.id.rl_userinfo_realname, a -> type(a, R.id.et_realname, "王刚"));
		// The sex editor has no text field; clicking layout_women picks that option.
		Activity sex = edit(info, R.id.rl_userinfo_sex, a -> a.findViewById(R.id.layout_women).performClick());
		assertEquals("男", sex.getIntent().getStringExtra("sex"));
		edit(info, R.id.rl_userinfo_sign, a -> type(a, R.id.et_signature, "远亲不如近邻"));

		assertEquals("王大哥", text(info, R.id.tv_userinfo_nickname));
		assertEquals("王刚", text(info, R.id.tv_userinfo_realname));
		assertEquals("女", text(info, R.id.tv_userinfo_sex));
		assertEquals("远亲不如近邻", text(info, R.id.tv_userinfo_sign));
		Map<String, String> u = server.state.user("13800000003");
		assertEquals("王大哥", u.get("nickname"));
		assertEquals("王刚", u.get("realname"));
		// The server stores the chosen sex as the code "1", while UserInfo shows the word.
		assertEquals("1", u.get("sex"));
		assertEquals("远亲不如近邻", u.get("sign"));

		click(info.findViewById(R.id.btn_userinfo_back));
		// The back button finishes UserInfo with result code 3. Forwarding that result to the main
		// screen makes its header show the new name and signature.
		assertEquals(3, shadowOf(info).getResultCode());
		shadowOf(main).receiveResult(toInfo, 3, shadowOf(info).getResultIntent());
		assertEquals("王大哥", text(main, R.id.personal_name));
		assertEquals("远亲不如近邻", text(main, R.id.personal_qianming));
	}

	@Test
	public void unchangedOrRefusedEditIsNotSaved() throws Exception {
		login("13800000003");
		// UserInfo is started directly, without the main screen, since only the editor is under
		// test.
		UserInfo info = start(new Intent(DGJApplication.getInstance(), UserInfo.class));
		click(info.findViewById(R.id.rl_userinfo_nickname));
		Activity editor = start(shadowOf(info).getNextStartedActivityForResult().intent);
		click(editor.findViewById(R.id.btn_commit));
		// Committing an unchanged value is refused on the device with a toast, before any request
		// is sent.
		assertEquals("您没有做任何更改", ShadowToast.getTextOfLatestToast());
		// The session is gone: the server answers "timeout" and nothing changes.
		server.dropSessions("13800000003");
		String old = MyHttpClient.JSESSIONID;
		type(editor, R.id.et_nickname, "王大哥");
		click(editor.findViewById(R.id.btn_commit));
		// A changed JSESSIONID shows the client obtained a new session after the server refused
		// the old one. By then the editor is still open and the stored nickname is unchanged.
		TestSupport.until("the session refreshed", () -> !old.equals(MyHttpClient.JSESSIONID));
		assertFalse(editor.isFinishing());
		assertEquals("老王", server.state.user("13800000003").get("nickname"));
	}

	@Test
	public void changePhoneChecksBothPhonesThenReturnsToLogin() throws Exception {
		login("13800000005");
		// ModifyPhone has two steps. The first confirms a code sent to the current phone; the
		// second sends a code to the new phone.
		ModifyPhone mp = Robolectric.buildActivity(ModifyPhone.class).setup().get();
		click(mp.findViewById(R.id.yanzhengma_pwd_img));
		// smsCode gives the code the server sent to a number, or null until one has been sent.
		TestSupport.until("the code to the old phone", () -> server.smsCode("13800000005") != null);
		type(mp, R.id.forPwd_et_verif, "0");
		click(mp.findViewById(R.id.btn_modiphone));
		TestSupport.until("the wrong code refused", () -> "验证码不正确或者已过期".equals(ShadowToast.getTextOfLatestToast()));
		type(mp, R.id.forPwd_et_verif, server.smsCode("13800000005"));
		click(mp.findViewById(R.id.btn_modiphone));
		// relativeLayout3 becomes visible only after the old phone's code has been accepted.
		TestSupport.until("the new-phone step", () -> mp.findViewById(R.id.relativeLayout3).getVisibility() == View.VISIBLE);

		type(mp, R.id.et_authNum, "13800000001");
		click(mp.findViewById(R.id.yanzhengma_pwd_img_));
		// A number that already belongs to another seeded account is refused before any code is
		// sent to it.
		TestSupport.until("a registered phone refused", () -> "此手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		type(mp, R.id.et_authNum, "13712345678");
		click(mp.findViewById(R.id.yanzhengma_pwd_img_));
		TestSupport.until("the code to the new phone", () -> server.smsCode("13712345678") != null);
		type(mp, R.id.forPwd_et_verif_, server.smsCode("13712345678"));
		click(mp.findViewById(R.id.btn_modiphone_));
		TestSupport.until("the return to Login", () -> shadowOf(mp).peekNextStartedActivity() != null);
		assertEquals(Login.class.getName(), next(mp));
		assertEquals("更换手机成功，请重新登录", ShadowToast.getTextOfLatestToast());
		// The server moves the account: the old number no longer finds a user, and the same id is
		// stored under the new number. The app is left logged out.
		assertNull(server.state.user("13800000005"));
		assertEquals("10005", server.state.user("13712345678").get("id"));
		assertFalse(DGJApplication.getInstance().getLoginConfig().isOnline());
	}

	@Test
	public void ownerAuthenticationShowsStateAndSubmits() throws Exception {
		login("13800000002");
		LordAuth auth = Robolectric.buildActivity(LordAuth.class).setup().get();
		// layout_one, the submission form, is visible only while the account has not been
		// verified.
		TestSupport.until("the form (not yet verified)", () -> auth.findViewById(R.id.layout_one).getVisibility() == View.VISIBLE);
		assertEquals("李娜", text(auth, R.id.authNum));
		type(auth, R.id.et_idcard, "1380000");
		click(auth.findViewById(R.id.btn_load_auth));
		// The too-short number is refused on the device, so the toast can be read at once without
		// waiting.
		assertEquals("电话号码格式不正确！", ShadowToast.getTextOfLatestToast());
		type(auth, R.id.et_idcard, "13800000002");
		click(auth.findViewById(R.id.btn_load_auth));
		TestSupport.until("the submitted state", () -> auth.findViewById(R.id.layout_two).getVisibility() == View.VISIBLE);
		assertTrue(text(auth, R.id.auth_state_text).startsWith("您的资料已经提交"));
		// After submission the server marks the account with verify "1".
		assertEquals("1", server.state.user("13800000002").get("verify"));

		LordAuth again = Robolectric.buildActivity(LordAuth.class).setup().get();
		// A newly opened screen reads that stored state, shows the review message and hides the
		// form.
		TestSupport.until("the review state", () -> "正在审核中，请等待...".equals(text(again, R.id.auth_state_text)));
		assertEquals(View.GONE, again.findViewById(R.id.layout_one).getVisibility());
	}

	@Test
	public void verifiedOwnerSeesSuccess() throws Exception {
		login("13800000001");
		LordAuth auth = Robolectric.buildActivity(LordAuth.class).setup().get();
		// This seeded account is already verified, so the state text shows success and the action
		// button is hidden.
		TestSupport.until("the verified state", () -> "恭喜您，认证成功！".equals(text(auth, R.id.auth_state_text)));
		assertEquals(View.GONE, auth.findViewById(R.id.auth_state_btn).getVisibility());
	}

	@Test
	public void feedbackIsRefusedWhenEmptyAndStoredOtherwise() throws Exception {
		login("13800000001");
		FanKuiActivity fk = Robolectric.buildActivity(FanKuiActivity.class).setup().get();
		click(fk.findViewById(R.id.btn_fankui));
		// The empty-content check runs on the device, so no request is made and no wait is needed.
		assertEquals("反馈内容不能为空！", ShadowToast.getTextOfLatestToast());
		type(fk, R.id.et_fankui, "电梯经常坏，请尽快维修");
		click(fk.findViewById(R.id.btn_fankui));
		TestSupport.until("the feedback sent", fk::isFinishing);
		List<Map<String, String>> rows = server.state.table("feedback");
		// Exactly one row is stored, tied to the id of the logged-in account.
		assertEquals(1, rows.size());
		assertEquals("10001", rows.get(0).get("user_id"));
		assertEquals("电梯经常坏，请尽快维修", rows.get(0).get("content"));
	}

	@Test
	public void updateCheckShowsDialogOnlyForNewerVersion() throws Exception {
		login("13800000001");
		MyMainActivity main = openCentre();
		click(main.findViewById(R.id.personal_gengxin));
		// The seeded version list holds a release newer than the app, so the check shows a dialog.
		TestSupport.until("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("新增一键开门"));
		dialog.dismiss();
		// Resetting here lets the later assertNull prove that the second check opened no dialog at
		// all.
		ShadowAlertDialog.reset();

		// With no versions on the server, nothing is newer and the app answers with a toast.
		server.state.versions.clear();
		click(main.findViewById(R.id.personal_gengxin));
		TestSupport.until("the answer", () -> "已经是最新版本了！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void downloadAfterACancelIsWholeAndInstallsAfterLeaving() throws Exception {
		// The first seeded version now points at a 5000-byte upload, so the final file size can be
		// checked.
		server.state.versions.get(0).put("link_url", server.saveUpload(new byte[5000], "application/vnd.android.package-archive"));
		// The download is written under /sdcard, which must exist in the test file system.
		new File("/sdcard").mkdirs(); // the device's shared storage, where the download goes
		login("13800000001");
		// The controller is kept so the test can later drive the activity through pause, stop and
		// destroy.
		ActivityController<MyMainActivity> main = Robolectric.buildActivity(MyMainActivity.class).setup();
		main.get().findViewById(R.id.rb_tab_mycenter).performClick();
		TestSupport.until("the my-centre tab", () -> main.get().findViewById(R.id.personal_name) != null);
		MyCenterFragment centre = (MyCenterFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.fl_content);
		// downLoadThread is read by reflection so the test can join it before moving on.
		Field thread = MyCenterFragment.class.getDeclaredField("downLoadThread");
		thread.setAccessible(true);
		for (int i = 0; i < 2; i++) {
			click(main.get().findViewById(R.id.personal_gengxin));
			TestSupport.until("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			synchronized (server.state) { // the server holds the download back meanwhile
				// The positive button starts the download. Idling the looper then shows the
				// progress dialog whose negative button cancels it.
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				ShadowLooper.idleMainLooper();
				if (i == 0) { // the user cancels the first download
					ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				} else { // and leaves before the second one ends: the installer still opens
					main.pause().stop().destroy();
				}
				ShadowLooper.idleMainLooper();
			}
			((Thread) thread.get(centre)).join();
			ShadowAlertDialog.reset();
		}
		ShadowLooper.idleMainLooper();
		// The activity has been destroyed, so the installer intent is looked for on the
		// application.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// A length of exactly 5000 shows the second download wrote a complete file, with nothing
		// kept from the cancelled first attempt.
		assertEquals(5000, new File(install.getData().getPath()).length());
	}

	@Test
	public void logOutClearsLoginAndReturnsToLogin() throws Exception {
		login("13800000001");
		// Login also signs in to the chat service; logging out must clear that as well.
		assertNotNull(EMChatManager.getInstance().getCurrentUser());
		MyMainActivity main = openCentre();
		click(main.findViewById(R.id.personal_exit));
		MyCenterFragment centre = (MyCenterFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_content);
		// menuWindow is read by reflection to reach the confirmation popup that the exit button
		// opens.
		Field f = MyCenterFragment.class.getDeclaredField("menuWindow");
		f.setAccessible(true);
		PopupWindow popup = (PopupWindow) f.get(centre);
		assertTrue(popup.isShowing());
		// Choosing the log-out entry closes the popup, opens Login and clears the stored login
		// state.
		click(popup.getContentView().findViewById(R.id.tv_exit_loginout));
		assertFalse(popup.isShowing());
		assertEquals(Login.class.getName(), next(main));
		assertFalse(DGJApplication.getInstance().getLoginConfig().isOnline());
		assertEquals("", DGJApplication.getInstance().getLoginConfig().getNickname());
		assertNull(EMChatManager.getInstance().getCurrentUser());
	}

	@Test
	public void addressPickReturnsProvinceAndCity() throws Exception {
		GetAddressInfoActivity pick = Robolectric.buildActivity(GetAddressInfoActivity.class).setup().get();
		ListView lv = (ListView) pick.findViewById(R.id.lv_address);
		assertEquals("广东省", lv.getAdapter().getItem(4));
		// The first list shows provinces. Clicking position 4 replaces the adapter with that
		// province's cities, and position 1 is then picked.
		lv.performItemClick(null, 4, 4);
		assertEquals("深圳市", lv.getAdapter().getItem(1));
		lv.performItemClick(null, 1, 1);
		// Picking a city finishes the screen with result code 6, carrying the province and the
		// city.
		assertEquals(6, shadowOf(pick).getResultCode());
		Intent r = shadowOf(pick).getResultIntent();
		assertEquals("广东省", r.getStringExtra("province"));
		assertEquals("深圳市", r.getStringExtra("city"));

		// A municipality has one city of its own name: picked at once, with its code.
		GetAddressInfoActivity one = Robolectric.buildActivity(GetAddressInfoActivity.class).setup().get();
		((ListView) one.findViewById(R.id.lv_address)).performItemClick(null, 0, 0);
		// Position 0 is a municipality, so one click finishes at once with a code and no city
		// extra.
		Intent r2 = shadowOf(one).getResultIntent();
		assertEquals("北京市", r2.getStringExtra("province"));
		assertEquals("110000", r2.getStringExtra("code"));
		assertNull(r2.getStringExtra("city"));
	}
}
