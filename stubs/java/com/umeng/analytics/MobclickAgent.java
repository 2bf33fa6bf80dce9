package com.umeng.analytics;

import android.content.Context;

/** Stand-in for Umeng's analytics agent (com.umeng.analytics.MobclickAgent), not the real SDK: it records nothing. */
public class MobclickAgent {
	public static void updateOnlineConfig(Context context) {
	}

	/**
	 * Crashes are not caught here, unlike Umeng's agent when enabled.
	 */
	public static void setCatchUncaughtExceptions(boolean enabled) {
	}
}
