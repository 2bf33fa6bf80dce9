/*
 * Untitled dialog built from a layout with one text field and two buttons. The caller reads the
 * field through getEditText and attaches its own confirm and cancel handlers; this class wires no
 * dismissal itself.
 */
package com.fenlenia.dgj.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

/**
 * 带输入框的对话框（如好友申请的附言），确定与取消由调用者处理
 */
public class CustomDialog extends Dialog {
	private EditText editText;

	public CustomDialog(Context context) {
		super(context);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.useradd_dialog);
		editText = (EditText) findViewById(R.id.et_addreason);
	}

	public EditText getEditText() {
		return editText;
	}

	/** 确定 */
	public void setOnPositiveListener(View.OnClickListener listener) {
		findViewById(R.id.btn_addok).setOnClickListener(listener);
	}

	/** 取消 */
	public void setOnNegativeListener(View.OnClickListener listener) {
		findViewById(R.id.btn_addclaer).setOnClickListener(listener);
	}
}
