package com.easemob.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the EaseMob chat SDK's EMConversation: the messages with one user, in memory; not the real SDK. */
public class EMConversation {
	private final String username;
	private final List<EMMessage> messages = Collections.synchronizedList(new ArrayList<EMMessage>());

	EMConversation(String username) {
		this.username = username;
	}

	public String getUserName() {
		return username;
	}

	public void addMessage(EMMessage message) {
		messages.add(message);
	}

	public List<EMMessage> getAllMessages() {
		return messages;
	}
}
