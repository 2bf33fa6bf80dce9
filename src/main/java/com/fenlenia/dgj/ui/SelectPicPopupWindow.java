package com.fenlenia.dgj.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.fenlenia.dgj.activity.R;

/**
 * 底部弹出的退出登录框：“退出登录”交给调用者的监听，“取消”关闭弹框
 */
public class SelectPicPopupWindow extends PopupWindow {

	private View mMenuView;

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		mMenuView = inflater.inflate(R.layout.logout_actionsheet, null);
		mMenuView.findViewById(R.id.tv_exit_loginout).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.tv_exit_canel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(mMenuView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.PopupAnimation);
		// 半透明背景，点击弹框外部时关闭
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
