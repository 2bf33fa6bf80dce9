package com.fenlenia.dgj.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * 列表右侧的A-Z索引条：按住一个字母，列表跳到以它开头的第一行（列表的adapter须是SectionIndexer）
 */
public class Sidebar extends View {
	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;
	private int offset;

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 11);
	}

	/**
	 * @param offset 列表前面不属于索引的行数，加到跳转的位置上
	 */
	public void setListView(ListView listView, int offset) {
		this.listView = listView;
		this.offset = offset;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float h = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], getWidth() / 2f, h * (i + 1) - h / 4, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			int index = (int) (event.getY() * LETTERS.length / Math.max(1, getHeight()));
			select(LETTERS[Math.max(0, Math.min(LETTERS.length - 1, index))]);
		}
		return true;
	}

	/** 列表跳到letter组的第一行 */
	public void select(String letter) {
		if (listView == null) {
			return;
		}
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (!(adapter instanceof SectionIndexer)) {
			return;
		}
		SectionIndexer indexer = (SectionIndexer) adapter;
		Object[] sections = indexer.getSections();
		for (int i = 0; i < sections.length; i++) {
			if (letter.equals(sections[i])) {
				listView.setSelection(indexer.getPositionForSection(i) + offset);
				return;
			}
		}
	}
}
