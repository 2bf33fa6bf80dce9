/*
 * Runs the app as a user would from launch and prints the visible text of each screen. The screens
 * are the welcome screen, the main screen it leads to after its delay, and the main screen again
 * after logging in. Each step builds the next activity from the intent the previous one started,
 * resolving the class by name. After login it waits for the home title to leave the default name
 * before printing.
 */
package com.fenlenia.dgj;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.WelcomeActivity;

/** The launch example (README "Start"): starts the app from its launcher under Robolectric and prints what the screens show. */
@RunWith(DgjTestRunner.class)
public class LaunchExample {

	@Test
	public void start() {
		// Starts from a fresh app state, so the output does not depend on earlier tests.
		TestSupport.freshApp();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		print(welcome);
		// Advances the main looper's clock by three seconds, so the welcome screen's delayed start
		// runs.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(mainClass(next), next).setup().get();
		print(main);

		System.out.println("== log in as 13800000001");
		Activity login = TestSupport.login("13800000001", "123456");
		Intent afterLogin = Shadows.shadowOf(login).getNextStartedActivity();
		final Activity home = Robolectric.buildActivity(mainClass(afterLogin), afterLogin).setup().get();
		// The title leaves the default 大管家 once the cells have loaded.
		TestSupport.until("the current cell", () -> !"大管家".equals(((TextView) home.findViewById(R.id.tv_main_housename)).getText().toString()));
		print(home);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> mainClass(Intent intent) {
		try {
			// Unchecked cast, since the started intents name activity classes.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static void print(Activity activity) {
		StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
		collect(activity.getWindow().getDecorView(), out);
		System.out.print(out);
	}

	private static void collect(View view, StringBuilder out) {
		// Hidden subtrees (INVISIBLE or GONE) are skipped whole, so only what a user could see is
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty text views are left out. Buttons and edit texts are printed too, being TextView
		// subclasses.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  [").append(view.getClass().getSimpleName()).append("] ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
