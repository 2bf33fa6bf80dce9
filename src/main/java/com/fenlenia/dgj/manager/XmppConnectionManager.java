/*
 * Holds one app-wide XMPP connection. init builds a new connection object from the login config's
 * host and port, replacing any earlier one without connecting it. disconnect closes the current
 * connection on a new background thread, and only if it is connected.
 */
package com.fenlenia.dgj.manager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

import com.fenlenia.dgj.entity.LoginConfig;

/**
 * XMPP连接管理，连接到登录配置中的xmpp服务器地址与端口
 */
public class XmppConnectionManager {

	private static XmppConnectionManager xmppConnectionManager = new XmppConnectionManager();
	private XMPPConnection connection;

	public static XmppConnectionManager getInstance() {
		return xmppConnectionManager;
	}

	/** 按登录配置建立连接对象 */
	public XMPPConnection init(LoginConfig loginConfig) {
		ConnectionConfiguration config = new ConnectionConfiguration(loginConfig.getXmppHost(), loginConfig.getXmppPort());
		// Automatic reconnection is off, so a dropped connection stays down until code connects it
		// again.
		config.setReconnectionAllowed(false);
		config.setSendPresence(true);
		connection = new XMPPConnection(config);
		return connection;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	/** 断开连接：在后台线程中断开，Smack关闭读取流时可能一直等待服务器，不阻塞界面 */
	public void disconnect() {
		final XMPPConnection conn = connection;
		if (conn != null && conn.isConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					conn.disconnect();
				}
			}).start();
		}
	}
}
