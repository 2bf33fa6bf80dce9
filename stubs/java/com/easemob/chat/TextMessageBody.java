package com.easemob.chat;

/** Stand-in for the EaseMob chat SDK's text message body; not the real SDK. */
public class TextMessageBody {
	private final String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
