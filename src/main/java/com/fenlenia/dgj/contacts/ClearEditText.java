/*
 * An EditText that shows a clear icon in its right drawable slot only while it has focus and holds
 * text. Releasing a touch over that icon empties the text. Focus changes and text changes both
 * call setClearIconVisible, and hasFoucs links the two so that typing without focus does not show
 * the icon.
 */
package com.fenlenia.dgj.contacts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.fenlenia.dgj.activity.R;

/**
 * 带删除按钮的输入框：有文字时右侧显示删除图标，点击清空
 */
public class ClearEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {

	private Drawable mClearDrawable;
	private boolean hasFoucs;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Index 2 is the right drawable. One set in XML becomes the icon; otherwise
		// R.drawable.clear is used.
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(R.drawable.clear);
		}
		// setCompoundDrawables uses the drawable's own bounds, so they are set here to the
		// intrinsic size or the icon would draw with zero size.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		// Starts hidden: the right slot is emptied until it is needed.
		setClearIconVisible(false);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Checks the current right drawable, so a tap while the icon is hidden does nothing.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// 点在删除图标上
			if (event.getX() > getWidth() - getTotalPaddingRight() && event.getX() < getWidth() - getPaddingRight()) {
				// The icon's area is the strip between the plain right padding and the total right
				// padding, which also counts the drawable and its padding.
				setText("");
			}
		}
		// The event is still passed on, so normal cursor and focus handling happen.
		return super.onTouchEvent(event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		this.hasFoucs = hasFocus;
		setClearIconVisible(hasFocus && getText().length() > 0);
	}

	protected void setClearIconVisible(boolean visible) {
		Drawable right = visible ? mClearDrawable : null;
		// The left, top and bottom drawables are kept; only the right one changes.
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after) {
		// Without focus the icon is left alone; onFocusChange sets it when focus arrives.
		if (hasFoucs) {
			setClearIconVisible(s.length() > 0);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
