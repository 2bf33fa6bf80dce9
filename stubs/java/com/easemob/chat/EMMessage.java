/*
 * Keeps one text message in memory; createSendMessage sets the sender, createReceiveMessage the
 * recipient, to the current user, and asking for a missing attribute throws.
 */
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;

import com.easemob.exceptions.EaseMobException;

/**
 * Stand-in for the EaseMob chat SDK's EMMessage (text messages only, as the app sends); not the
 * real SDK. createReceiveMessage and setFrom let a test build an incoming message.
 */
public class EMMessage {
	public enum Type {
		TXT
	}

	private final Type type;
	private String from;
	private String to;
	private TextMessageBody body;
	private final Map<String, String> attributes = new HashMap<String, String>();

	private EMMessage(Type type) {
		this.type = type;
	}

	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.from = EMChatManager.getInstance().getCurrentUser();
		return message;
	}

	public static EMMessage createReceiveMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.to = EMChatManager.getInstance().getCurrentUser();
		return message;
	}

	public Type getType() {
		return type;
	}

	public void addBody(TextMessageBody body) {
		this.body = body;
	}

	public TextMessageBody getBody() {
		return body;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public String getTo() {
		return to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFrom() {
		return from;
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public String getStringAttribute(String key) throws EaseMobException {
		if (!attributes.containsKey(key)) {
			throw new EaseMobException("no attribute " + key);
		}
		return attributes.get(key);
	}
}
