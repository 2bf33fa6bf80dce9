/*
 * Attaches a listener to every new chat, local or remote. Each message with a body goes to the
 * handler as a what-0 message with the Message as obj; packets without a body are dropped.
 */
package com.fenlenia.dgj.listener;

import android.os.Handler;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

/**
 * 会话监听：新建的会话收到的消息交给Handler处理（msg.obj为收到的Message）
 */
public class MyChatManagerListener implements ChatManagerListener {

	private Handler handler;

	public MyChatManagerListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		chat.addMessageListener(new MessageListener() {
			@Override
			public void processMessage(Chat chat, Message message) {
				if (message.getBody() != null) {
					handler.sendMessage(handler.obtainMessage(0, message));
				}
			}
		});
	}
}
