/*
 * Dialog with the ImageloadingDialogStyle theme whose only content, set on construction, is the
 * dialog_imageloading layout.
 */
package com.fenlenia.dgj.view;

import android.app.Dialog;
import android.content.Context;

import com.fenlenia.dgj.activity.R;

/**
 * 查看大图时的“图片加载中”对话框
 */
public class ImageLoadingDialog extends Dialog {

	public ImageLoadingDialog(Context context) {
		super(context, R.style.ImageloadingDialogStyle);
		setContentView(R.layout.dialog_imageloading);
	}
}
