/*
 * A custom ImageView that carries two values set by callers: a boolean flag and an integer code.
 * Neither value affects how the view draws.
 */
package com.fenlenia.dgj.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GRXX_ImageView extends ImageView{
	/**
	 * Both fields default to false and 0 until a setter runs, and nothing in this class reads
	 * them.
	 */
	private boolean image;
	private int code;
	public GRXX_ImageView(Context context) {
		super(context);
	}

	public GRXX_ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GRXX_ImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isImage() {
		return image;
	}

	public void setImage(boolean image) {
		this.image = image;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
	
}
