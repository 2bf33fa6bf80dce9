/*
 * An abstract chat screen that shows incoming XMPP chat messages in a list. onCreate inflates the
 * layout, registers a chat-manager listener, looks up the views and then calls init. init passes
 * the connection to setConnection, which attaches a packet listener for chat-type messages. Each
 * message with a body is posted to the main thread, appended to the shared messages list and shown
 * by rebuilding the adapter. onDestroy disconnects the connection.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.listener.MyChatManagerListener;
import com.fenlenia.dgj.manager.XmppConnectionManager;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public abstract class MyNoticeActivity extends ActivitySupport {

	private Chat chat = null;
	private List<IMMessage> message_pool = null;
	private ArrayList<String> messages = new ArrayList<String>();
	private Handler mHandler = new Handler();
	private EditText recipient;
	private EditText textMessage;
	private ListView listview;
	private Button send = null;
	private String to;
	/**
	 * Taken from the XmppConnectionManager singleton when the activity is constructed, so it is
	 * shared with the rest of the app; setConnection can replace it.
	 */
	private XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
	private static int pageSize = 10;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_notice);
		ChatManager chatmanager = connection.getChatManager();
		chatmanager.addChatListener(new MyChatManagerListener(mHandler));
		recipient = (EditText) this.findViewById(R.id.toET);
		textMessage = (EditText) this.findViewById(R.id.chatET);
		listview = (ListView) this.findViewById(R.id.listMessages);
		send = (Button) this.findViewById(R.id.sendMsg);
		// init has to run after the views are looked up, because received messages are written
		// into listview.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void init() {
		setConnection(connection);
	}

	public void setConnection(XMPPConnection xmppConnection) {
		this.connection = xmppConnection;
		// With a null connection no listener is attached, and the list never receives messages.
		if (connection != null) {
			// Add a packet listener to get messages sent to us
			PacketFilter filter = new MessageTypeFilter(org.jivesoftware.smack.packet.Message.Type.chat);
			connection.addPacketListener(new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
					// Chat packets without a body are skipped, so only text messages reach the
					// list.
					if (message.getBody() != null) {
						// parseBareAddress strips the resource part, so "a@host/res" becomes
						// "a@host".
						String fromName = StringUtils.parseBareAddress(message
								.getFrom());
						Log.i("XMPPChatDemoActivity", "Text Recieved "
								+ message.getBody() + " from " + fromName);
						// Add the incoming message to the list view
						mHandler.post(new Runnable() {
							public void run() {
								// Each message adds two rows: the sender followed by ":", then the
								// body on the next row.
								messages.add(fromName + ":");
								messages.add(message.getBody());
								setListAdapter();
							}
						});
					}
				}
			}, filter);
		}
	}

	/**
	 * A new ArrayAdapter is built over the same messages list every time, and the whole list is
	 * redrawn.
	 */
	private void setListAdapter() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.listitem, messages);
		listview.setAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The connection belongs to the shared manager, so disconnecting here closes it for every
		// other user. Any exception is discarded so that teardown finishes.
		try {
			if (connection != null) {
				connection.disconnect();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Expects m.obj to be a Smack Message. It rebroadcasts the sender and the body as a
	 * two-element String array under the extra "message".
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message m) {
			// 获取到系统消息推送，发送广播
			org.jivesoftware.smack.packet.Message msg = (org.jivesoftware.smack.packet.Message) m.obj;
			Intent intent = new Intent("org.yhn.mes");
			String[] message = new String[] { msg.getFrom(), msg.getBody() };
			System.out.println("==========收到服务器消息  From===========" + message[0].toString());
			System.out.println("==========收到服务器消息  Body===========" + message[1].toString());
			intent.putExtra("message", message);
			MyNoticeActivity.this.sendBroadcast(intent);
		}

	};

}
