/*
 * One-to-one text chat over the Easemob SDK with the friend whose id arrives as extra "id". The
 * adapter keeps no copy of the messages: every call re-reads the whole conversation from
 * EMChatManager. Because of that, refreshing the list only takes notifyDataSetChanged, which runs
 * in onResume and after each successful send.
 */
package com.fenlenia.dgj.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.fenlenia.dgj.util.SmileUtils;

import java.util.List;

/**
 * 与好友聊天：extras userId（显示的名字）、id（好友的环信id）、image（头像）
 */
public class ChatActivity extends BaseActivity {
	/**
	 * Easemob id of the friend. It serves as the message receipt, as the conversation key, and to
	 * tell received rows from sent ones.
	 */
	private String toChatId;
	private EditText et_sendmessage;
	private ListView listView;
	private MessageAdapter adapter = new MessageAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		toChatId = getIntent().getStringExtra("id");
		((TextView) findViewById(R.id.tv_chat_name)).setText(getIntent().getStringExtra("userId"));
		et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed first, so input that is only spaces counts as empty.
				sendText(et_sendmessage.getText().toString().trim());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	private void sendText(String content) {
		// Blank text sends nothing and leaves the box as it is.
		if (TextUtils.isEmpty(content)) {
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(content));
		message.setReceipt(toChatId);
		try {
			// The box is cleared and the list scrolled to the last row only when sendMessage
			// returns without throwing; on failure the typed text stays for another try.
			EMChatManager.getInstance().sendMessage(message);
			et_sendmessage.setText("");
			adapter.notifyDataSetChanged();
			listView.setSelection(adapter.getCount() - 1);
		} catch (EaseMobException e) {
			Toast.makeText(this, "发送失败，请重新登录", Toast.LENGTH_SHORT).show();
		}
	}

	class MessageAdapter extends BaseAdapter {

		/**
		 * Fetched afresh on each call rather than cached, so count, item and row always reflect
		 * the current conversation.
		 */
		private List<EMMessage> messages() {
			return EMChatManager.getInstance().getConversation(toChatId).getAllMessages();
		}

		@Override
		public int getCount() {
			return messages().size();
		}

		@Override
		public EMMessage getItem(int position) {
			return messages().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/** 0 收到的，1 发出的 */
		@Override
		public int getItemViewType(int position) {
			// A message whose sender equals the friend's id is received (type 0); anything else,
			// including the user's own messages, is sent (type 1). Example: from equal to toChatId
			// gives 0 and the received-row layout.
			return toChatId.equals(getItem(position).getFrom()) ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The layout is chosen only on first inflation. The list recycles rows per view type,
			// which is why getViewTypeCount returns 2.
			if (convertView == null) {
				convertView = LayoutInflater.from(ChatActivity.this).inflate(
						getItemViewType(position) == 0 ? R.layout.row_received_message : R.layout.row_sent_message, null);
			}
			((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(SmileUtils.getSmiledText(
					ChatActivity.this, getItem(position).getBody().getMessage()));
			return convertView;
		}
	}
}
