/*
 * Helpers shared by the Robolectric tests, which run the app against the in-process backend. They
 * start that server and poll the main looper while real background threads make requests. They can
 * also drain the AsyncTask queue and log in through the real Login screen. login first points the
 * XMPP settings at the backend and clears the stored session cookie and preferences, so every
 * login starts from scratch.
 */
package com.fenlenia.dgj;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import org.jivesoftware.smack.XMPPConnection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import backend.BackendServer;

import com.fenlenia.dgj.activity.Login;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.util.MyHttpClient;

/** Shared by the tests (each runs with @RunWith(DgjTestRunner.class)): the backend replacement, waiting for background work, logging the app in. */
public class TestSupport {

	/** The backend replacement, started once per JVM. */
	public static BackendServer server() {
		return BackendServer.start();
	}

	/**
	 * Idles the main looper in a bounded loop until cond holds (background threads talk to the server meanwhile).
	 * The bound (about 40 s) outlasts a lost XMPP login reply, after which ReConnectService tries again in 15 s.
	 */
	public static void until(String what, BooleanSupplier cond) {
		// The condition is checked first, so one that already holds returns at once. Each pass
		// runs main-looper tasks due within 50 ms and sleeps 50 ms of real time, and the test
		// fails on the 600th failed check.
		for (int i = 0; !cond.getAsBoolean(); i++) {
			if (i == 600) {
				fail("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits until the AsyncTasks queued so far have run in the background, then runs what they posted back (their onPostExecute). */
	public static void untilQueuedTasksRan(String what) {
		AtomicBoolean reached = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after every
		// task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> reached.set(true));
		until(what, reached::get);
		// Then runs everything posted back to the main looper.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Disconnects an XMPP connection without hanging: Smack 3.2's disconnect closes its reader while the reader
	 * thread may still wait on the socket, so it runs in the background, waited for 2 s at most.
	 */
	public static void disconnect(final XMPPConnection connection) {
		// A null connection has nothing to close.
		if (connection == null) {
			return;
		}
		Thread thread = new Thread(connection::disconnect);
		// A daemon thread cannot keep the JVM alive if it hangs. After 2 s the test goes on
		// without it.
		thread.setDaemon(true);
		thread.start();
		try {
			thread.join(2000);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Clicks once AndroidTool.isFastDoubleClick lets a click through again (500 ms), as a person's pause would. */
	public static void tap(View v) {
		try {
			Thread.sleep(520);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// performClick returns false when the view has no click listener, which fails the test.
		assertTrue(v.performClick());
	}

	/** The next activity that was started (from a, or anywhere in the app). */
	public static Intent next(Activity a) {
		return Shadows.shadowOf(a).getNextStartedActivity();
	}

	/** Forgets the screens started so far (those the login opened, say), so that next() sees only what follows. */
	public static void forgetStarted() {
		// Pops started intents until the queue is empty.
		while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** Points the app's XMPP setting at this machine and forgets any earlier login. */
	public static void freshApp() {
		server();
		// Clears the static session cookie so no request reuses an earlier session.
		MyHttpClient.JSESSIONID = null;
		RuntimeEnvironment.getApplication().getSharedPreferences("eim_login_set", Context.MODE_PRIVATE).edit().clear()
				.putString("xmpp_host", BackendServer.DOMAIN).putInt("xmpp_port", 5222).commit();
	}

	/** Logs the app in through the real Login screen (LoginforAppTask2, then LoginforHuanxin). */
	public static Login login(String username, String password) {
		freshApp();
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.et_loginName)).setText(username);
		((EditText) login.findViewById(R.id.et_loginPwd)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		until("the login", () -> login.isFinishing());
		// The login screen finishes before the profile arrives, so the test also waits for a
		// non-empty user id.
		until("the profile", () -> DGJApplication.getInstance().getLoginConfig().getUserid() != null
				&& !DGJApplication.getInstance().getLoginConfig().getUserid().isEmpty());
		return login;
	}
}
