/*
 * Starts the app from WelcomeActivity under Robolectric and checks which screen it goes to. A
 * fresh start opens the main screen with its tab bar. A returning user is logged in again with the
 * stored credentials, while a password changed on the server leads to Login and a cleared login
 * goes straight to main. The server is reset after each test, and start() resets toasts so that
 * each launch's message is checked on its own.
 */
package com.fenlenia.dgj;

import static com.fenlenia.dgj.TestSupport.server;
import static com.fenlenia.dgj.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenlenia.dgj.activity.Login;
import com.fenlenia.dgj.activity.MyMainActivity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.WelcomeActivity;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.service.ReConnectService;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.manager.XmppConnectionManager;

@RunWith(DgjTestRunner.class)
public class AppStartTest {

	@After
	public void restoreSeed() throws Exception {
		// Undoes the password change that startLogsAReturningUserInAgainUntilALogout makes on the
		// server.
		server().reset();
	}

	@Test
	public void welcomeOpensMainWithFourTabs() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertTrue(DGJApplication.getInstance() != null);
		// Welcome moves on after a delay, and idling the main looper for three seconds lets that
		// step run.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
		assertEquals(MyMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class, next).setup().get();
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_tabs);
		// There are four tabs, with home checked first; a click on another tab moves the check.
		assertEquals(4, tabs.getChildCount());
		assertEquals("首页", ((RadioButton) tabs.getChildAt(0)).getText().toString());
		assertEquals(R.id.rb_tab_home, tabs.getCheckedRadioButtonId());
		((RadioButton) main.findViewById(R.id.rb_tab_mycenter)).performClick();
		assertEquals(R.id.rb_tab_mycenter, tabs.getCheckedRadioButtonId());
	}

	@Test
	public void startLogsAReturningUserInAgainUntilALogout() {
		TestSupport.login("13800000001", "123456");
		// Drops the Intents started by the login's screens, so start() reads only the one Welcome
		// starts.
		TestSupport.forgetStarted();
		String loginSession = MyHttpClient.JSESSIONID;
		assertEquals(MyMainActivity.class.getName(), start("欢迎回家"));
		// Each launch logs in again and so gets a new session.
		assertNotEquals(loginSession, MyHttpClient.JSESSIONID);
		LoginConfig config = DGJApplication.getInstance().getLoginConfig();
		assertTrue(config.isOnline());
		// The stored password is not the plain text that was typed at login.
		assertNotEquals("123456", config.getPassword());
		String stored = config.getPassword();
		assertEquals(MyMainActivity.class.getName(), start("欢迎回家")); // with the password stored above
		assertEquals(MyMainActivity.class.getName(), start("欢迎回家"));
		// Launching with the stored form works and leaves that stored value unchanged.
		assertEquals(stored, DGJApplication.getInstance().getLoginConfig().getPassword());
		// the chat service, started by a later session refresh, logs in with the stored password
		ServiceController<ReConnectService> chat = Robolectric.buildService(ReConnectService.class).create();
		until("the XMPP login", () -> XmppConnectionManager.getInstance().getConnection().isAuthenticated());
		chat.destroy();
		TestSupport.disconnect(XmppConnectionManager.getInstance().getConnection());

		// Changing the password on the server makes the stored login fail.
		server().state.user("13800000001").put("password", "654321");
		assertEquals(Login.class.getName(), start("用户名或密码错误"));
		// A failed start leaves the config offline.
		assertFalse(DGJApplication.getInstance().getLoginConfig().isOnline());

		DGJApplication.getInstance().clearLoginConfig(DGJApplication.getInstance().getLoginConfig());
		// With the login cleared, the app goes to main without showing any toast.
		assertEquals(MyMainActivity.class.getName(), start(null));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** Starts the app from the launcher and returns the screen it opens, after the toast when one is given. */
	private static String start(final String toast) {
		// Clears toasts so that an earlier launch's message cannot satisfy the check, and so that
		// a null toast means none was shown.
		ShadowToast.reset();
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		// Waits for Welcome to finish, because its login may still be waiting on the server after
		// the idle.
		until("the next screen", () -> welcome.isFinishing());
		if (toast != null) {
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		return TestSupport.next(welcome).getComponent().getClassName();
	}
}
