/*
 * Activity laid out as a dialog that shows the caller's "msg" string extra and closes from
 * ok(View), a handler with the signature layout onClick attributes call.
 */
package com.fenlenia.dgj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 提示框样式的页面，显示extra "msg"
 */
public class AlertDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog);
		((TextView) findViewById(R.id.alert_message)).setText(getIntent().getStringExtra("msg"));
	}

	/** 确定 */
	public void ok(View view) {
		finish();
	}
}
