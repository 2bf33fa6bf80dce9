/*
 * A Dialog with a custom style and a loading layout. It is built through createDialog so the
 * content view is set before setMessage looks up its text view.
 */
package com.fenlenia.dgj.entity;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.fenlenia.dgj.activity.R;

/**
 * 加载中对话框
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Use this rather than the constructor: the constructor alone sets no layout, so setMessage
	 * would find no TextView.
	 */
	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.customprogressdialog);
		return dialog;
	}

	/** 设置提示文字 */
	public CustomProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
		// A missing text view is ignored, and returning this lets calls chain.
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
		return this;
	}
}
