package com.fenlenia.dgj.util;

import android.content.Context;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessageListener;
import com.fenlenia.dgj.ui.User_huanxin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's side of the chat SDK: the chat account (HX id, password, nick, avatar) and the contact
 * list, all kept in memory, and the listeners the app registers with the SDK.
 */
public class DemoHXSDKHelper {
	private static final String TAG = "DemoHXSDKHelper";
	private Context appContext;
	private String hxId;
	private String password;
	private String nick;
	private String avatar;
	private Map<String, User_huanxin> contactList = new HashMap<String, User_huanxin>();

	public void onInit(Context context) {
		appContext = context;
		EMChatManager.getInstance().addConnectionListener(new EMConnectionListener() {
			@Override
			public void onConnected() {
				Log.i(TAG, "chat connected");
			}

			@Override
			public void onDisconnected(int error) {
				Log.i(TAG, "chat disconnected: " + error);
			}
		});
		EMChatManager.getInstance().setMessageListener(new EMMessageListener() {
			@Override
			public void onMessageReceived(EMMessage message) {
				EMChatManager.getInstance().getConversation(message.getFrom()).addMessage(message);
			}
		});
		EMContactManager.getInstance().setContactListener(new EMContactListener() {
			@Override
			public void onContactInvited(String username, String reason) {
				Log.i(TAG, username + " invites: " + reason);
				saveInvite(username, reason, InviteMessage.InviteMesageStatus.BEINVITEED);
				User_huanxin newFriends = getContactList().get("item_new_friends");
				if (newFriends != null) {
					newFriends.setUnreadMsgCount(newFriends.getUnreadMsgCount() + 1);
				}
			}

			@Override
			public void onContactAgreed(String username) {
				getContactList().put(username, new User_huanxin(username));
				saveInvite(username, null, InviteMessage.InviteMesageStatus.BEAGREED);
			}

			@Override
			public void onContactRefused(String username) {
				Log.i(TAG, username + " refused the invitation");
				saveInvite(username, null, InviteMessage.InviteMesageStatus.BEREFUSED);
			}

			@Override
			public void onContactDeleted(List<String> usernames) {
				for (String username : usernames) {
					getContactList().remove(username);
				}
			}
		});
	}

	/**
	 * Keeps what the user sent as one row of "new friends" (an older row from them is replaced).
	 * AddContactActivity sends its reason as {nickname:..,avatar:..}: those become the row's name
	 * and avatar; otherwise the name is the sender's id.
	 */
	private void saveInvite(String username, String reason, InviteMessage.InviteMesageStatus status) {
		InviteMessage msg = new InviteMessage();
		msg.setFrom(username);
		msg.setUserid(username);
		msg.setNickname(username);
		msg.setReason(reason);
		msg.setTime(System.currentTimeMillis());
		msg.setStatus(status);
		Matcher m = Pattern.compile("^\\{nickname:(.*),avatar:(.*)\\}$").matcher(reason == null ? "" : reason);
		if (m.matches()) {
			msg.setNickname(m.group(1));
			msg.setAvatar(m.group(2));
			msg.setReason(null);
		}
		InviteMessgeDao dao = new InviteMessgeDao(appContext);
		dao.deleteMessage(username);
		dao.saveMessage(msg);
	}

	/** Logs out of chat; the HX id stays for the login screen. callback may be null. */
	public void logout(final EMCallBack callback) {
		EMChatManager.getInstance().logout(new EMCallBack() {
			@Override
			public void onSuccess() {
				setPassword(null);
				setContactList(new HashMap<String, User_huanxin>());
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onError(int code, String message) {
				if (callback != null) {
					callback.onError(code, message);
				}
			}

			@Override
			public void onProgress(int progress, String status) {
				if (callback != null) {
					callback.onProgress(progress, status);
				}
			}
		});
	}

	public String getHXId() {
		return hxId;
	}

	public void setHXId(String hxId) {
		this.hxId = hxId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNICKname() {
		return nick;
	}

	public void setNICKname(String nick) {
		this.nick = nick;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public synchronized Map<String, User_huanxin> getContactList() {
		return contactList;
	}

	public synchronized void setContactList(Map<String, User_huanxin> contactList) {
		this.contactList = contactList;
	}
}
