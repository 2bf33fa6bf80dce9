package com.easemob.chat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

/**
 * Stand-in for the EaseMob chat SDK's EMChatManager; not the real SDK. Plain and in memory:
 * login and logout record the current user and call back at once (logout also forgets the
 * conversations, contacts and groups kept here); a sent message is kept in the conversation
 * with its receiver. Nothing arrives by itself: an incoming message reaches the app only through
 * the listener it set (getMessageListener(), which a test may call), a connection change through
 * getConnectionListeners().
 */
public class EMChatManager {
	private static final EMChatManager INSTANCE = new EMChatManager();
	private volatile String currentUser;
	private volatile String currentUserNick;
	private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
	private volatile EMMessageListener messageListener;
	private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();

	public static EMChatManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The password is ignored, so every login succeeds, unlike the SDK, which checks it with the
	 * EaseMob server and calls onError when it fails.
	 */
	public void login(String username, String password, EMCallBack callback) {
		currentUser = username;
		callback.onSuccess();
	}

	public void logout(EMCallBack callback) {
		currentUser = null;
		currentUserNick = null;
		synchronized (conversations) {
			conversations.clear();
		}
		EMContactManager.getInstance().clear();
		EMGroupManager.getInstance().clear();
		callback.onSuccess();
	}

	public String getCurrentUser() {
		return currentUser;
	}

	void checkLoggedIn() throws EaseMobException {
		if (currentUser == null) {
			throw new EaseMobException("not logged in");
		}
	}

	/** Conversations are only ever in memory, so there is nothing to load. */
	public void loadAllConversations() {
	}

	public boolean updateCurrentUserNick(String nick) {
		if (currentUser == null) {
			return false;
		}
		currentUserNick = nick;
		return true;
	}

	public String getCurrentUserNick() {
		return currentUserNick;
	}

	public void acceptInvitation(String username) throws EaseMobException {
		checkLoggedIn();
		EMContactManager.getInstance().accepted(username);
	}

	public void refuseInvitation(String username) throws EaseMobException {
		checkLoggedIn();
		EMContactManager.getInstance().refused(username);
	}

	public void sendMessage(EMMessage message) throws EaseMobException {
		checkLoggedIn();
		message.setFrom(currentUser);
		getConversation(message.getTo()).addMessage(message);
	}

	public EMConversation getConversation(String username) {
		synchronized (conversations) {
			EMConversation conversation = conversations.get(username);
			if (conversation == null) {
				conversation = new EMConversation(username);
				conversations.put(username, conversation);
			}
			return conversation;
		}
	}

	public void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public List<EMConnectionListener> getConnectionListeners() {
		return connectionListeners;
	}

	public void setMessageListener(EMMessageListener listener) {
		messageListener = listener;
	}

	public EMMessageListener getMessageListener() {
		return messageListener;
	}
}
