package com.easemob;

/**
 * Stand-in for the EaseMob chat SDK's call-back type (com.easemob.EMCallBack), written from the
 * app's callers; not the real SDK.
 */
public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
