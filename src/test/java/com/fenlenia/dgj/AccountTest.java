package com.fenlenia.dgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import com.fenlenia.dgj.activity.Login;
import com.fenlenia.dgj.activity.MyMainActivity;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;

@RunWith(DgjTestRunner.class)
public class AccountTest {

	@Test
	public void loginFillsProfileAndOpensMain() {
		Login login = TestSupport.login("13800000001", "123456");
		assertEquals(MyMainActivity.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		LoginConfig config = DGJApplication.getInstance().getLoginConfig();
		assertEquals("10001", config.getUserid());
		assertEquals("张三", config.getNickname());
		assertTrue(config.isOnline());
	}
}
