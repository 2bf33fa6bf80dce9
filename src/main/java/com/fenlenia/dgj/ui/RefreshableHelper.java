package com.fenlenia.dgj.ui;

import android.view.View;

/**
 * 实现该接口的类可实现下拉刷新功能
 * 
 */
public interface RefreshableHelper {

	/**
	 * 初始化刷新状态视图
	 * 
	 * @return 刷新状态视图
	 */
	public abstract View onInitRefreshHeaderView();

	/**
	 * 刷新视图高度值
	 * 
	 * @param height
	 */
	public abstract boolean onInitRefreshHeight(int height);

	/**
	 * 状态变更事件
	 * 
	 * @param refresh_header
	 *            刷新头对象
	 * @param refresh_state
	 *            刷新状态
	 */
	public abstract void onRefreshStateChanged(View refresh_header, int refresh_state);

}
