package com.easemob.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.easemob.exceptions.EaseMobException;

/**
 * Stand-in for the EaseMob chat SDK's EMContactManager; not the real SDK. In memory: invitations
 * sent (user -> reason), contacts (invitations accepted through EMChatManager.acceptInvitation),
 * users refused, and a black list nothing fills. An incoming invitation reaches the app only
 * through the listener it set: getContactListener(), which a test may call.
 */
public class EMContactManager {
	private static final EMContactManager INSTANCE = new EMContactManager();
	private final Map<String, String> sentInvitations = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private final List<String> contacts = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> refused = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> blackList = Collections.synchronizedList(new ArrayList<String>());
	private volatile EMContactListener contactListener;

	public static EMContactManager getInstance() {
		return INSTANCE;
	}

	public void addContact(String username, String reason) throws EaseMobException {
		EMChatManager.getInstance().checkLoggedIn();
		sentInvitations.put(username, reason);
	}

	public Map<String, String> getSentInvitations() {
		return sentInvitations;
	}

	public List<String> getContactUserNames() {
		return contacts;
	}

	public List<String> getRefusedUserNames() {
		return refused;
	}

	public List<String> getBlackListUsernames() {
		return blackList;
	}

	public void setContactListener(EMContactListener listener) {
		contactListener = listener;
	}

	public EMContactListener getContactListener() {
		return contactListener;
	}

	synchronized void accepted(String username) {
		refused.remove(username);
		if (!contacts.contains(username)) {
			contacts.add(username);
		}
	}

	synchronized void refused(String username) {
		if (!refused.contains(username)) {
			refused.add(username);
		}
	}

	void clear() {
		sentInvitations.clear();
		contacts.clear();
		refused.clear();
		blackList.clear();
	}
}
