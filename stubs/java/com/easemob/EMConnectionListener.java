package com.easemob;

/**
 * Stand-in for the EaseMob chat SDK's connection listener; not the real SDK. Listeners added
 * through EMChatManager.addConnectionListener are kept in EMChatManager.getConnectionListeners(),
 * where a test may call them.
 */
public interface EMConnectionListener {
	void onConnected();

	/** error -1023: account removed, -1014: logged in on another device, anything else: no connection. */
	void onDisconnected(int error);
}
