package com.easemob.chat;

/**
 * Stand-in for the EaseMob chat SDK's way of handing over an incoming message; not the real SDK.
 * The app sets one through EMChatManager.setMessageListener; a test delivers a message by calling
 * EMChatManager.getInstance().getMessageListener().onMessageReceived(message).
 */
public interface EMMessageListener {
	void onMessageReceived(EMMessage message);
}
