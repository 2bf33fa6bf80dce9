/*
 * Gives a test its own XMPP session: the constructor connects, starts collecting Message packets
 * and logs in, next() takes their bodies in arrival order, and close() stops collecting and
 * disconnects. connectApp instead logs in the connection the app shares through
 * XmppConnectionManager, using the same retry scheme.
 */
package com.fenlenia.dgj;

import static org.junit.Assert.assertNotNull;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

import backend.BackendServer;

import com.fenlenia.dgj.manager.XmppConnectionManager;

/**
 * A test's own Smack client on the embedded XMPP server, collecting the chat messages sent to one account.
 * Smack 3.2.1 resets its parser after reopening the stream (STARTTLS, SASL), so now and then a login loses
 * the server's answer: logins here are retried.
 */
public class XmppInbox implements AutoCloseable {
	private XMPPConnection con;
	private PacketCollector collector;

	public XmppInbox(String username, String password) throws Exception {
		// A static Smack setting, so it also holds for every other connection in the same JVM.
		SmackConfiguration.setPacketReplyTimeout(3000);
		for (int i = 0; ; i++) {
			con = new XMPPConnection(new ConnectionConfiguration(BackendServer.DOMAIN, 5222));
			try {
				con.connect();
				// Made before login so a message sent as soon as the account is online is already
				// queued for next().
				collector = con.createPacketCollector(new PacketTypeFilter(Message.class));
				con.login(username, password);
				return;
			} catch (XMPPException e) {
				TestSupport.disconnect(con);
				// Four attempts (i from 0 to 3), each on a fresh connection after the failed one
				// is disconnected.
				if (i == 3) throw e;
			}
		}
	}

	/** The body of the next message that arrives within 10 s (fails when none). */
	public String next() {
		// The cast holds because the filter passes only Message packets; after 10 s nextResult
		// gives null and the assertion fails.
		Message m = (Message) collector.nextResult(10000);
		assertNotNull("no XMPP message arrived", m);
		return m.getBody();
	}

	@Override
	public void close() {
		collector.cancel();
		TestSupport.disconnect(con);
	}

	/** Logs the app's own XMPP connection (made by Login through XmppConnectionManager) in, as ReConnectService does. */
	public static void connectApp(String username, String password) throws Exception {
		SmackConfiguration.setPacketReplyTimeout(3000);
		XMPPConnection app = XmppConnectionManager.getInstance().getConnection();
		// Returns at once when the app's connection is already authenticated.
		for (int i = 0; !app.isAuthenticated(); i++) {
			try {
				app.connect();
				app.login(username, password);
			} catch (XMPPException e) {
				TestSupport.disconnect(app);
				if (i == 3) throw e;
			}
		}
	}
}
