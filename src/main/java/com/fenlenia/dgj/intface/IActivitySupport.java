/*
 * Declares what a base activity offers the rest of the app: connectivity and storage checks, toast
 * and error display, the shared login config and its preferences, starting and stopping services,
 * notifications and handling of a repeated login. Receivers such as ContacterReceiver hold an
 * implementation and call into it.
 */
package com.fenlenia.dgj.intface;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础Activity的功能接口
 * 
 */
public interface IActivitySupport {

	/**
	 * 定义刷新
	 */
	public void refresh();

	public abstract void  setUserOnlineState(boolean  online);

	public abstract  boolean  getUserOnlineState();

	/**
	 * 定义服务操作
	 */
	public void startService();

	/**
	 * 定义服务操作
	 */
	public void stopService();

	public void clearLoginConfig(LoginConfig loginConfig);

	/**
	 * 获取全局变量
	 * 
	 * @return
	 */
	public DGJApplication getDGJApplication();


	/**
	 * 判断内存卡是否存在
	 */
	public void checkMemoryCard();

	/**
	 * 判断是否有网络连接
	 * 
	 * @return
	 */
	public boolean validateInternet();

	/**
	 * 判断是否有网络连接,三者之一
	 * 
	 * @return
	 */
	public boolean hasInternetConnected();

	/**
	 * 显示错误
	 */
	public void toastError();

	/**
	 * 退出程序
	 */
	public void isExit();

	/**
	 * 判断是否有内存卡
	 * 
	 * @return
	 */
	public boolean hasSdcard();

	/**
	 * 显示toast
	 * 
	 * @param str
	 */
	public void showToast(String str);

	/**
	 * 显示toast,指定时长
	 * 
	 * @param info
	 */
	public void showToast(String info, int time);

	/**
	 * 显示toastdialog
	 * 
	 */
	public void showToastCenter(String info);

	/**
	 * 显示错误
	 * 
	 * @param rxData
	 * @throws JSONException
	 */
	public void showErrorToast(JSONObject rxData) throws JSONException;

	/**
	 * ContacterReceiver calls this with its own LoginConfig when an "outtimenotice" broadcast
	 * names the room that is currently selected.
	 */
	public void clealInfo(LoginConfig loginConfig);

	/**
	 * 获取SharedPreferences
	 */
	public SharedPreferences getLoginUserSharedPre();

	/**
	 * 提供Context
	 * 
	 * @return
	 */
	public Context getContext();

	/**
	 * 获取对话框，应先判断不为null
	 * 
	 * @return the pd
	 */
	public ProgressDialog getProgressDialog();

	public  boolean   checkroomids(String roomids);

	public  boolean hasLocationNetWork();

	public  boolean hasLocationGPS();


	public void setNotiType(int iconId, String contentTitle, String contentText,
			Class<?> cls, String subjid);

	/**
	 * 处理重复登陆
	 */
	public void kickUser();
}
