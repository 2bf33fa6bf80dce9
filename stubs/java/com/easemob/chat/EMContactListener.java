package com.easemob.chat;

import java.util.List;

/**
 * Stand-in for the EaseMob chat SDK's contact listener; not the real SDK. The app sets one through
 * EMContactManager.setContactListener; a test delivers an incoming invitation by calling
 * EMContactManager.getInstance().getContactListener().onContactInvited(from, reason), and so on.
 */
public interface EMContactListener {
	void onContactInvited(String username, String reason);

	void onContactAgreed(String username);

	void onContactRefused(String username);

	void onContactDeleted(List<String> usernames);
}
