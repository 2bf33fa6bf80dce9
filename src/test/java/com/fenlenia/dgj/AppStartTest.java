package com.fenlenia.dgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenlenia.dgj.activity.MyMainActivity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.WelcomeActivity;
import com.fenlenia.dgj.application.DGJApplication;

@RunWith(DgjTestRunner.class)
public class AppStartTest {

	@Test
	public void welcomeOpensMainWithFourTabs() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertTrue(DGJApplication.getInstance() != null);
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
		assertEquals(MyMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class, next).setup().get();
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_tabs);
		assertEquals(4, tabs.getChildCount());
		assertEquals("首页", ((RadioButton) tabs.getChildAt(0)).getText().toString());
		assertEquals(R.id.rb_tab_home, tabs.getCheckedRadioButtonId());
		((RadioButton) main.findViewById(R.id.rb_tab_mycenter)).performClick();
		assertEquals(R.id.rb_tab_mycenter, tabs.getCheckedRadioButtonId());
	}
}
