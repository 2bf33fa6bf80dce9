/*
 * Base page whose back(View) lets any layout button close the activity.
 */
package com.fenlenia.dgj.activity;

import android.app.Activity;
import android.view.View;

/**
 * 带返回键的页面基类，布局中android:onClick="back"
 */
public class BaseActivity extends Activity {

	/**
	 * 返回
	 */
	public void back(View view) {
		finish();
	}
}
