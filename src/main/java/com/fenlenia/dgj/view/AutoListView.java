/*
 * A ListView with a pull-down header for refresh and a footer for loading the next page, both
 * driven by its own touch and scroll handling. Touch events move a small state machine (NONE,
 * PULL, RELEASE, REFRESHING) whose value sets the header's top padding and tip text. A release in
 * RELEASE calls the refresh listener, and the owner must call onRefreshComplete to hide the header
 * again. When scrolling stops at the last row and the last page was full, the load listener runs.
 * The owner reports each page's size through setResultSize and ends the load with onLoadComplete.
 */
package com.fenlenia.dgj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlenia.dgj.activity.R;

/**
 * 下拉刷新、上拉加载更多的ListView：位置0是下拉头，数据之后是加载更多的脚
 */
public class AutoListView extends ListView implements OnScrollListener {

	/** 下拉刷新回调 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	/** 加载更多回调 */
	public interface OnLoadListener {
		void onLoad();
	}

	/** 每页条数，一页不满说明没有更多 */
	private static final int PAGE_SIZE = 10;
	/**
	 * Pixels the header's top padding must reach before a release starts a refresh.
	 */
	private static final int SPACE = 20;
	private static final int NONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	private View header;
	private TextView tv_tip;
	private ProgressBar pb_refreshing;
	private TextView tv_more;
	private ProgressBar pb_loading;
	/**
	 * Natural height of the header; a top padding of minus this hides the header completely.
	 */
	private int headerHeight;
	private int state = NONE;
	/**
	 * Set only when a touch starts with the first row showing, so a drag that begins mid-list
	 * never pulls the header down.
	 */
	private boolean isRecorded;
	private float startY;
	private boolean isLoading;
	/**
	 * Starts true, so no load can happen until setResultSize reports a full page.
	 */
	private boolean isLoadFull = true;
	/**
	 * Stays -1 until the first setResultSize; while it is negative, the footer text is empty.
	 */
	private int resultSize = -1;
	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;

	public AutoListView(Context context) {
		super(context);
		init(context);
	}

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AutoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		tv_tip = (TextView) header.findViewById(R.id.tv_refresh_tip);
		pb_refreshing = (ProgressBar) header.findViewById(R.id.pb_refreshing);
		View footer = inflater.inflate(R.layout.listview_footer, this, false);
		tv_more = (TextView) footer.findViewById(R.id.tv_footer_more);
		pb_loading = (ProgressBar) footer.findViewById(R.id.pb_loading);
		// Measures the header without constraints before layout, so its height is known for the
		// negative padding that hides it.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		addHeaderView(header);
		addFooterView(footer);
		// The list is its own scroll listener, because onScrollStateChanged is what starts loading
		// more.
		super.setOnScrollListener(this);
		refreshHeader();
		refreshFooter();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/** 刷新结束，收起下拉头 */
	public void onRefreshComplete() {
		state = NONE;
		refreshHeader();
	}

	/** 加载更多结束 */
	public void onLoadComplete() {
		isLoading = false;
		refreshFooter();
	}

	/** 告知本次得到的条数：不满一页即已全部加载，0为暂无数据 */
	public void setResultSize(int resultSize) {
		this.resultSize = resultSize;
		// For example, 10 rows gives false, so more can load; 7 or 0 gives true.
		isLoadFull = resultSize < PAGE_SIZE;
		refreshFooter();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getFirstVisiblePosition() == 0) {
				isRecorded = true;
				startY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			whenMove(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release short of the threshold cancels the pull, and one past it starts
			// refreshing. REFRESHING then lasts until onRefreshComplete.
			if (state == PULL) {
				state = NONE;
			} else if (state == RELEASE) {
				state = REFRESHING;
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			}
			isRecorded = false;
			refreshHeader();
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void whenMove(MotionEvent ev) {
		if (!isRecorded || state == REFRESHING) {
			return;
		}
		// Half the drag, minus the header height, becomes the top padding. With headerHeight 60, a
		// 200-pixel drag gives 100 - 60 = 40, which passes SPACE, so the state is RELEASE; a
		// 150-pixel drag gives 15, so the state is PULL.
		int space = (int) (ev.getY() - startY);
		int top = space / 2 - headerHeight;
		// Dragging upward, or back to the start point, collapses the header.
		if (space <= 0) {
			state = NONE;
		} else if (top >= SPACE) {
			state = RELEASE;
		} else {
			state = PULL;
		}
		if (state == NONE) {
			refreshHeader();
		} else {
			tv_tip.setText(state == RELEASE ? "松开刷新" : "下拉刷新");
			header.setPadding(0, top, 0, 0);
		}
	}

	private void refreshHeader() {
		pb_refreshing.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == REFRESHING) {
			tv_tip.setText("正在刷新...");
			header.setPadding(0, 0, 0, 0);
		} else {
			tv_tip.setText("下拉刷新");
			header.setPadding(0, -headerHeight, 0, 0);
		}
	}

	private void refreshFooter() {
		pb_loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		if (isLoading) {
			tv_more.setText("正在加载...");
		} else if (resultSize == 0) {
			tv_more.setText("暂无数据");
		} else if (resultSize < 0) {
			tv_more.setText("");
		} else {
			tv_more.setText(isLoadFull ? "已加载全部" : "更多");
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer is the last item, so this fires only once it is on screen and scrolling has
		// stopped. isLoading blocks a second call until onLoadComplete, and no load starts during
		// a refresh.
		if (scrollState == SCROLL_STATE_IDLE && !isLoading && !isLoadFull
				&& state != REFRESHING && onLoadListener != null
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			isLoading = true;
			refreshFooter();
			onLoadListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
