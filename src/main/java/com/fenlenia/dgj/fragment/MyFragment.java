/*
 * Base fragment with a toast helper, a network check and the kicked-offline flow. kickUser
 * disconnects, then shows a dialog that ignores Back and outside touches. Its cancel button clears
 * the login and ends the process. Its relogin button clears the login, stops the chat and
 * reconnect services and opens the login screen.
 */
package com.fenlenia.dgj.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fenlenia.dgj.activity.Login;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.service.IMChatService;
import com.fenlenia.dgj.service.ReConnectService;
import com.fenlenia.dgj.util.ToastUtils;

/**
 * 授权页面的Fragment基类：提示、网络验证和被踢下线，与ActivitySupport中的做法相同
 */
public class MyFragment extends Fragment {

	public void showToast(String msg) {
		ToastUtils.showToast(getActivity(), msg);
	}

	/**
	 * 验证网络 true：能够连接上
	 */
	public boolean validateInternet() {
		ConnectivityManager con = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (con != null) {
			NetworkInfo[] info = con.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Returns true as soon as any network reports CONNECTED; the toast appears
					// only on the false path.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		showToast(getResources().getString(R.string.network_not_connected));
		return false;
	}

	/** 被踢下线 */
	public void kickUser() {
		final DGJApplication dgjApplication = (DGJApplication) getActivity().getApplication();
		dgjApplication.disconn();
		final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
		// The custom layout is set on the window only after show(), because AlertDialog installs
		// its own content when first shown and would replace one set earlier.
		dlg.show();
		dlg.setCanceledOnTouchOutside(false);
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Consuming the Back key keeps the dialog open, so the user must pick one of the
				// two buttons.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		Window window = dlg.getWindow();
		window.setContentView(R.layout.blend_dialog_preview_layout);
		TextView cancel = (TextView) window.findViewById(R.id.blend_dialog_cancle_btn);
		TextView relogin = (TextView) window.findViewById(R.id.blend_dialog_relogin);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				dgjApplication.clearLoginConfig(dgjApplication.getLoginConfig());
				dgjApplication.exit();
				// Ends the process right after the application's own exit call.
				System.exit(0);
			}
		});
		relogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				dgjApplication.clearLoginConfig(dgjApplication.getLoginConfig());
				dgjApplication.disconn();
				getActivity().stopService(new Intent(getActivity(), IMChatService.class));
				getActivity().stopService(new Intent(getActivity(), ReConnectService.class));
				startActivity(new Intent(getActivity(), Login.class));
				getActivity().overridePendingTransition(R.anim.silde_up_in, R.anim.silde_up_out);
			}
		});
	}
}
