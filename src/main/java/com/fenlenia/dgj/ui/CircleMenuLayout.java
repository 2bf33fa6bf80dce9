/*
 * Lays out a square menu. The child with the center id sits in the middle, and every other child
 * is a menu item placed at equal angles on a circle, starting straight up. Items are built from
 * icon and text maps. A rebuild removes all non-center children first, so the center view comes
 * from the XML layout and survives refreshes. Clicks reach the listener with the item's index in
 * the given list, or through itemCenterClick for the center.
 */
package com.fenlenia.dgj.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlenia.dgj.activity.R;

import java.util.HashMap;
import java.util.List;

/**
 * 圆形菜单：菜单项（常用门）均匀排在圆周上，中间是 id 为 circle_menu_item_center 的子视图
 */
public class CircleMenuLayout extends ViewGroup {
	/** 菜单项边长占直径的比例 */
	private static final float RADIO_DEFAULT_CHILD_DIMENSION = 1 / 4f;
	/** 中心项边长占直径的比例 */
	private static final float RADIO_DEFAULT_CENTERITEM_DIMENSION = 1 / 3f;
	/** 内边距占直径的比例 */
	private static final float RADIO_PADDING_LAYOUT = 1 / 12f;

	/**
	 * Holds the full side length of the square, as set in onMeasure.
	 */
	private int mRadius;
	/** 第一个菜单项的角度，从正上方开始顺时针排列 */
	private double mStartAngle = -90;
	private OnMenuItemClickListener mOnMenuItemClickListener;

	public interface OnMenuItemClickListener {
		void itemClick(View view, int pos);

		void itemCenterClick(View view);
	}

	public CircleMenuLayout(Context context) {
		super(context);
	}

	public CircleMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.mOnMenuItemClickListener = listener;
		// The center listener is attached here, so this must be called after the center child
		// exists or center clicks go unreported.
		View center = findViewById(R.id.circle_menu_item_center);
		if (center != null) {
			center.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnMenuItemClickListener != null) {
						mOnMenuItemClickListener.itemCenterClick(v);
					}
				}
			});
		}
	}

	/** 菜单项：icon 为图片资源id，text 为文字 */
	public void setMenuItemIconsAndTexts(List<HashMap<String, Object>> items) {
		addMenuItems(items);
	}

	/** 常用门变化后重建菜单项 */
	public void RefreshMenuItemIconsAndTexts(List<HashMap<String, Object>> items) {
		addMenuItems(items);
		requestLayout();
	}

	private void addMenuItems(List<HashMap<String, Object>> items) {
		// Walks backward so removing a child does not shift the indices still to visit.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getChildAt(i).getId() != R.id.circle_menu_item_center) {
				removeViewAt(i);
			}
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < items.size(); i++) {
			final int index = i;
			View view = inflater.inflate(R.layout.circle_menu_item, this, false);
			ImageView iv = (ImageView) view.findViewById(R.id.circle_menu_item_image);
			TextView tv = (TextView) view.findViewById(R.id.circle_menu_item_text);
			Object icon = items.get(i).get("icon");
			if (icon != null) {
				// The icon value must be an Integer resource id; any other type fails the cast.
				iv.setImageResource((Integer) icon);
			}
			Object text = items.get(i).get("text");
			tv.setText(text == null ? "" : text.toString());
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnMenuItemClickListener != null) {
						mOnMenuItemClickListener.itemClick(v, index);
					}
				}
			});
			addView(view);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Uses the smaller given side. If that is 0 it uses the other side, and if both are 0 it
		// uses the screen width.
		int size = Math.min(width, height);
		if (size == 0) {
			size = Math.max(width, height);
		}
		if (size == 0) {
			size = getResources().getDisplayMetrics().widthPixels;
		}
		setMeasuredDimension(size, size);
		mRadius = size;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			float radio = child.getId() == R.id.circle_menu_item_center ? RADIO_DEFAULT_CENTERITEM_DIMENSION
					: RADIO_DEFAULT_CHILD_DIMENSION;
			// Children are forced to exact squares. For example, size 480 gives 120 for items and
			// 160 for the center.
			int spec = MeasureSpec.makeMeasureSpec((int) (mRadius * radio), MeasureSpec.EXACTLY);
			child.measure(spec, spec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int itemCount = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getId() != R.id.circle_menu_item_center) {
				itemCount++;
			}
		}
		int childWidth = (int) (mRadius * RADIO_DEFAULT_CHILD_DIMENSION);
		// Distance from the center to each item's center. For example, size 480 with item 120
		// gives 240 - 60 - 40 = 140.
		float distance = mRadius / 2f - childWidth / 2f - mRadius * RADIO_PADDING_LAYOUT;
		double angle = mStartAngle;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getId() == R.id.circle_menu_item_center) {
				int cw = child.getMeasuredWidth();
				int left = mRadius / 2 - cw / 2;
				child.layout(left, left, left + cw, left + cw);
				continue;
			}
			// For example, with size 480 the first item at -90 degrees gets left round(240 + 0 -
			// 60) = 180 and top round(240 - 140 - 60) = 40; with four items the next ones sit at
			// 0, 90 and 180 degrees.
			int left = (int) Math.round(mRadius / 2f + distance * Math.cos(Math.toRadians(angle)) - childWidth / 2f);
			int top = (int) Math.round(mRadius / 2f + distance * Math.sin(Math.toRadians(angle)) - childWidth / 2f);
			child.layout(left, top, left + childWidth, top + childWidth);
			// The angle advances only for menu items, and itemCount is at least 1 whenever this
			// line runs.
			angle += 360.0 / itemCount;
		}
	}
}
