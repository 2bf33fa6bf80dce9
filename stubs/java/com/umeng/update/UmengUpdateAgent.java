package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for Umeng's store-update agent (com.umeng.update.UmengUpdateAgent), not the real SDK:
 * there is never an update, so nothing is shown (no caller registers a listener).
 */
public class UmengUpdateAgent {
	public static void forceUpdate(Context context) {
	}
}
