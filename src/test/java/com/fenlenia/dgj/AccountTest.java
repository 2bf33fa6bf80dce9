/*
 * Drives the account screens under Robolectric against the test server reached through
 * TestSupport, typing into fields and clicking buttons as a user would. Checks the app makes
 * locally are asserted right after the click, while answers that need the server are awaited with
 * until or toast. Screens are chained by reading the Intent each activity started and building the
 * next activity from it. The server is reset after every test, so each test may change passwords,
 * users or sessions freely.
 */
package com.fenlenia.dgj;

import static com.fenlenia.dgj.TestSupport.server;
import static com.fenlenia.dgj.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.fenlenia.dgj.activity.ForgetPwd;
import com.fenlenia.dgj.activity.Login;
import com.fenlenia.dgj.activity.ModifyPwd;
import com.fenlenia.dgj.activity.MyMainActivity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.RegActivity;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.manager.XmppConnectionManager;
import com.fenlenia.dgj.service.ReConnectService;
import com.fenlenia.dgj.ui.UserAgreement;
import com.fenlenia.dgj.util.MyHttpClient;

/** Account jobs through the real screens: log in, register, forgotten and changed password, session refresh, kick-off, reconnect. */
@RunWith(DgjTestRunner.class)
public class AccountTest {

	/**
	 * Puts the server back to its seed data, because several tests change passwords, add users or
	 * drop sessions.
	 */
	@After
	public void restoreSeed() throws Exception {
		server().reset();
	}

	@Test
	public void loginFillsProfileAndOpensMain() {
		Login login = TestSupport.login("13800000001", "123456");
		assertEquals(MyMainActivity.class.getName(), next(login));
		LoginConfig config = DGJApplication.getInstance().getLoginConfig();
		assertEquals("10001", config.getUserid());
		assertEquals("张三", config.getNickname());
		assertTrue(config.isOnline());
		assertEquals("1|6", config.getRoomids());
		assertEquals("1", config.getCurrentRoomId());
		assertEquals("户主", config.getRole());
	}

	@Test
	public void loginRefusesEmptyFieldAndWrongPassword() {
		TestSupport.freshApp();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.et_loginName, "13800000001");
		// With the password field empty, the toast appears before any request is made, so it is
		// read without waiting.
		click(login, R.id.btn_login);
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_loginPwd, "654321");
		click(login, R.id.btn_login);
		// A wrong password needs the server's answer, so the toast is awaited; afterwards the
		// screen stays open and nothing else is started.
		toast("用户名或密码错误");
		assertFalse(login.isFinishing());
		assertEquals(null, Shadows.shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registerChecksCodeAndPasswordsThenOpensMain() throws Exception {
		TestSupport.freshApp();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		click(login, R.id.login_reg);
		Activity reg = start(login, RegActivity.class);

		click(reg, R.id.register_btn_AgreeAgreement);
		Activity agreement = start(reg, UserAgreement.class);
		// The agreement page's URL is actually fetched, and its content must contain the agreement
		// title.
		String url = Shadows.shadowOf((WebView) agreement.findViewById(R.id.webview)).getLastLoadedUrl();
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("大管家用户协议"));
		}

		type(reg, R.id.register_et_phone, "13800000001");
		// A number that is already registered is refused before any code is sent.
		click(reg, R.id.register_btn_getverif);
		toast("此手机号已注册");
		String phone = "13800000099";
		type(reg, R.id.register_et_phone, phone);
		click(reg, R.id.register_btn_getverif);
		// The code is read from the server's record of sent SMS messages once it appears there.
		until("the SMS code", () -> server().smsCode(phone) != null);
		String code = server().smsCode(phone);
		// Types a code that is certain to differ from the real one: 111111 if the real code is
		// 000000, otherwise 000000.
		type(reg, R.id.register_et_verif, code.equals("000000") ? "111111" : "000000");
		click(reg, R.id.register_btn_nextStep);
		toast("验证码不正确或者已过期");
		// A wrong code keeps the password step hidden.
		assertEquals(View.GONE, reg.findViewById(R.id.register_div_pwd).getVisibility());
		type(reg, R.id.register_et_verif, code);
		click(reg, R.id.register_btn_nextStep);
		until("the password step", () -> reg.findViewById(R.id.register_div_pwd).getVisibility() == View.VISIBLE);

		type(reg, R.id.register_et_pwd, "abc123");
		type(reg, R.id.register_et_repwd, "abc124");
		type(reg, R.id.register_et_nickname, "小周");
		click(reg, R.id.register_btn_nextStep);
		// Mismatched passwords are caught locally, so the toast is read at once.
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.register_et_repwd, "abc123");
		click(reg, R.id.register_btn_nextStep);
		until("the main screen", () -> reg.isFinishing());
		assertEquals(MyMainActivity.class.getName(), next(reg));
		// Registration also logs the new user in, storing the phone number as the username.
		assertEquals(phone, DGJApplication.getInstance().getLoginConfig().getUsername());

		// Logging in again with the new password shows that the server stored both the password
		// and the nickname.
		TestSupport.login(phone, "abc123");
		assertEquals("小周", DGJApplication.getInstance().getLoginConfig().getNickname());
	}

	@Test
	public void forgottenPasswordIsResetByCodeAndWorksAtNextLogin() {
		TestSupport.freshApp();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		click(login, R.id.login_forPwd);
		Activity forget = start(login, ForgetPwd.class);
		type(forget, R.id.et_forPwd_phoneNum, "13800000098");
		// An unregistered number is refused as soon as a code is asked for.
		click(forget, R.id.yanzhengma_pwd_img);
		toast("你输入的手机号码还未注册");

		String phone = "13800000002";
		type(forget, R.id.et_forPwd_phoneNum, phone);
		click(forget, R.id.yanzhengma_pwd_img);
		until("the SMS code", () -> server().smsCode(phone) != null);
		// The code sent to this seeded user is typed in straight from the server's record.
		type(forget, R.id.forPwd_et_verif, server().smsCode(phone));
		click(forget, R.id.btn_forPwd_nextStep);
		until("the new password step", () -> forget.findViewById(R.id.forPwd_div_pwd).getVisibility() == View.VISIBLE);
		type(forget, R.id.et_forPwd_pwd, "newpass1");
		type(forget, R.id.et_forPwd_pwd_, "newpass1");
		click(forget, R.id.btn_forPwd_nextStep);
		// A successful reset closes the screen and returns to Login.
		until("the login screen", () -> forget.isFinishing());
		assertEquals(Login.class.getName(), next(forget));

		TestSupport.login(phone, "newpass1");
		// The new password logs in as seeded user 10002.
		assertEquals("10002", DGJApplication.getInstance().getLoginConfig().getUserid());
	}

	@Test
	public void changePasswordChecksLocallyThenOnServer() {
		TestSupport.login("13800000003", "123456");
		ModifyPwd modify = Robolectric.buildActivity(ModifyPwd.class).setup().get();
		// Four entries that are each rejected locally, so every toast is read right after the
		// click: a wrong old password, a new password that is too short, a mismatched repeat, and
		// a new password equal to the old one.
		changePassword(modify, "000000", "abc123", "abc123");
		assertEquals("原始密码错误,请重新输入", ShadowToast.getTextOfLatestToast());
		changePassword(modify, "123456", "abc", "abc");
		assertEquals("请设置6-16位字母数字组成的密码", ShadowToast.getTextOfLatestToast());
		changePassword(modify, "123456", "abc123", "abc124");
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
		changePassword(modify, "123456", "123456", "123456");
		assertEquals("新密码与原始密码相同", ShadowToast.getTextOfLatestToast());

		// A valid change needs the server. It then sends the user back to Login, and the new
		// password works at the next login.
		changePassword(modify, "123456", "abc123", "abc123");
		toast("密码修改成功，请重新登录");
		assertEquals(Login.class.getName(), next(modify));
		TestSupport.login("13800000003", "abc123");
	}

	@Test
	public void droppedSessionIsRefreshedByLoggingInAgain() {
		TestSupport.login("13800000001", "123456");
		String before = MyHttpClient.JSESSIONID;
		// The server forgets this user's sessions, so the app's next request is refused.
		server().dropSessions("13800000001");
		ModifyPwd modify = Robolectric.buildActivity(ModifyPwd.class).setup().get();
		changePassword(modify, "123456", "abc123", "abc123");
		// The refused request makes the app log in again, which yields a new JSESSIONID.
		until("a new session", () -> MyHttpClient.JSESSIONID != null && !MyHttpClient.JSESSIONID.equals(before));
		// The server still holds the old password, so the change was not made on the dropped
		// session; the second attempt below is the one that succeeds.
		assertEquals("123456", server().state.user("13800000001").get("password"));
		changePassword(modify, "123456", "abc123", "abc123");
		toast("密码修改成功，请重新登录");
	}

	@Test
	public void loginElsewhereKicksTheAppOff() {
		TestSupport.login("13800000001", "123456");
		// A second session for the same user supersedes the app's session, so the app's next
		// request is answered as a login from elsewhere.
		server().newSession("13800000001");
		ModifyPwd modify = Robolectric.buildActivity(ModifyPwd.class).setup().get();
		changePassword(modify, "123456", "abc123", "abc123");
		// Login's own "请检查内存卡" dialog (no SD card under Robolectric) came first: wait for the kick dialog's layout.
		until("the kick dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.blend_dialog_relogin) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Choosing to log in again opens Login and leaves the stored password empty.
		dialog.findViewById(R.id.blend_dialog_relogin).performClick();
		assertEquals(Login.class.getName(), next(modify));
		assertEquals("", DGJApplication.getInstance().getLoginConfig().getPassword());
	}

	@Test
	public void networkChangeLogsInAgainAndReconnectsXmpp() {
		TestSupport.login("13800000001", "123456");
		// After the HTTP login the XMPP connection is not yet connected; ReConnectService is what
		// connects it.
		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		assertFalse(connection.isConnected());
		// The service must exist before the connectivity broadcast is sent, because the test then
		// waits for the logins that follow it.
		ServiceController<ReConnectService> service = Robolectric.buildService(ReConnectService.class).create();
		String before = MyHttpClient.JSESSIONID;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		// The HTTP login comes first, and the XMPP login follows it.
		until("the HTTP login again", () -> !before.equals(MyHttpClient.JSESSIONID));
		until("the XMPP login", () -> connection.isAuthenticated());
		assertTrue(connection.getUser().startsWith("13800000001@127.0.0.1/"));

		// reConnect (synchronized) has handed the offline-message fetch to the serial AsyncTask executor;
		// the tasks queued so far, that fetch among them, have run once the executor reaches a new one.
		synchronized (service.get()) {
		}
		TestSupport.untilQueuedTasksRan("the offline messages");
		// Stops the service and closes the connection that this test opened.
		service.destroy();
		TestSupport.disconnect(connection);
	}

	// ---------------------------------------------------------------- helpers

	private static void changePassword(Activity modify, String old, String pwd, String again) {
		// Fills in the old password, the new one and its repeat, then submits the form.
		type(modify, R.id.et_old_pwd, old);
		type(modify, R.id.et_newPwd, pwd);
		type(modify, R.id.et_new_conPwd, again);
		click(modify, R.id.btn_newPwd_commit);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks after the 500 ms that AndroidTool.isFastDoubleClick refuses. */
	private static void click(Activity a, int id) {
		try {
			// 550 ms leaves a margin above the 500 ms window.
			Thread.sleep(550);
		} catch (InterruptedException e) {
			// An interrupt is rethrown unchecked, so the helper needs no throws clause.
			throw new IllegalStateException(e);
		}
		a.findViewById(id).performClick();
	}

	private static void toast(String text) {
		// Waits until the most recent toast reads exactly this text; earlier toasts with other
		// text do not count.
		until("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String next(Activity a) {
		// Takes, and so consumes, the next started Intent; if nothing was started, this throws.
		return Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** Starts the activity that a started with (the screen's own Intent). */
	private static <T extends Activity> T start(Activity a, Class<T> type) {
		Intent intent = Shadows.shadowOf(a).getNextStartedActivity();
		// Asserts that the expected screen was started, then builds it from that same Intent so
		// that any extras reach the new activity.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
