/*
 * Robolectric tests drive the app's friend, invitation, profile, remark, grant and chat screens
 * against an in-process backend server and the chat library's singletons, then check both the
 * views and the server's tables. setUp resets the server, logs the chat side out, closes and
 * clears the shared database helper so each test's application starts with no open database, and
 * only then logs the fixed user in; every test relies on that order. Helpers start activities,
 * wait until list adapters reach an exact row count, read texts from rows built on demand, and
 * read server tables under the state lock. Tests push contact and message events straight into the
 * library's listeners, then assert invitations, friendships, grants and sent messages.
 */
package com.fenlenia.dgj;

import static com.fenlenia.dgj.TestSupport.next;
import static com.fenlenia.dgj.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import backend.BackendServer;
import backend.State;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.fenlenia.dgj.activity.AddContactActivity;
import com.fenlenia.dgj.activity.AlertDialog;
import com.fenlenia.dgj.activity.ChatActivity;
import com.fenlenia.dgj.activity.MyMainActivity;
import com.fenlenia.dgj.activity.NewFriendsMsgActivity;
import com.fenlenia.dgj.activity.PersonalInformation_activity;
import com.fenlenia.dgj.activity.PersonalInformationtwo_activity;
import com.fenlenia.dgj.activity.PhoneContact_activity;
import com.fenlenia.dgj.activity.PickContactNoCheckboxActivity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.UserSouQuan_activity;
import com.fenlenia.dgj.activity.User_beizhu_activity;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.util.InviteMessage;
import com.fenlenia.dgj.util.InviteMessage.InviteMesageStatus;
import com.fenlenia.dgj.util.DemoDBManager;
import com.fenlenia.dgj.util.InviteMessgeDao;

/** Friends and chat: contacts tab, new friends, adding friends, phone contacts, profiles, remark, room grants, chat. */
@RunWith(DgjTestRunner.class)
public class FriendTest {
	/**
	 * Phone number used as login name; the contacts provider below also lists it, so the
	 * phone-contacts screen sees the user's own number.
	 */
	static final String USER = "13800000001"; // 张三 (10001): friends 李娜 (10002, remark 老婆) and 老王 (10003); 户主 of rooms 1 and 6

	@Before
	public void setUp() throws Exception {
		// Reset comes before login, so the session the login makes belongs to the freshly seeded
		// server state.
		TestSupport.server().reset();
		DGJApplication.getInstance().logout(null); // forgets the chat stand-in's contacts and conversations
		// DemoDBManager is a process-wide singleton: each test's app opens its own database
		java.lang.reflect.Field db = DemoDBManager.class.getDeclaredField("dbHelper");
		// The field is private, so reflection needs access before it can be read or cleared.
		db.setAccessible(true);
		// Null on the first test of a run; otherwise the previous test's helper is closed so its
		// database is not left open when the reference is dropped.
		if (db.get(DemoDBManager.getInstance()) != null) {
			((android.database.sqlite.SQLiteOpenHelper) db.get(DemoDBManager.getInstance())).close();
		}
		// Cleared so nothing created for the previous test's application is reused by this one.
		db.set(DemoDBManager.getInstance(), null);
		TestSupport.login(USER, "123456");
	}

	/**
	 * Points the intent at the requested class first, so callers may pass a bare Intent or one
	 * captured from another screen; setup() runs the lifecycle through resume before the activity
	 * is returned.
	 */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	static ListView list(Activity a, int id, final int rows) {
		final ListView list = (ListView) a.findViewById(id);
		// Polls through TestSupport.until until an adapter exists and holds exactly rows entries;
		// a list that overshoots the count never satisfies the wait.
		TestSupport.until(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	static View row(ListView list, int position) {
		// Passing no convertView builds a new view on every call, so a test that clicks inside a
		// row must click the view it got back, not a child laid out on screen.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View parent, int id) {
		// A missing id or a view that is not a TextView throws here, which fails the test.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		// Searches the whole decor view, so views outside the content area are found too.
		return text(screen.getWindow().getDecorView(), id);
	}

	static List<Map<String, String>> rows(String table, String key, String value) {
		BackendServer server = TestSupport.server();
		// The backend's request threads write to the same state, so the filter runs under its
		// lock.
		synchronized (server.state) {
			return State.where(server.state.table(table), key, value);
		}
	}

	static boolean friends(String a, String b) {
		// Directional: only a's rows are scanned, so acceptance checks call it both ways.
		for (Map<String, String> f : rows("friends", "user_id", a)) {
			// Only state "1" counts; a row in any other state reads as not friends.
			if (f.get("friend_id").equals(b) && "1".equals(f.get("state"))) {
				return true;
			}
		}
		return false;
	}

	static List<InviteMessage> invites() {
		// Reads the local invitation store anew on each call, so the waits below see status
		// changes the screens write.
		return new InviteMessgeDao(RuntimeEnvironment.getApplication()).getMessagesList();
	}

	static InviteMessage invite(String from) {
		// Returns the first invitation from that sender, or null, which tests assert after a
		// deletion.
		for (InviteMessage m : invites()) {
			if (m.getFrom().equals(from)) {
				return m;
			}
		}
		return null;
	}

	static List<String> texts(String user) {
		List<String> out = new ArrayList<String>();
		// Bodies are collected in the order getAllMessages returns, so the first entry is the
		// earliest message the tests expect.
		for (EMMessage m : EMChatManager.getInstance().getConversation(user).getAllMessages()) {
			out.add(m.getBody().getMessage());
		}
		return out;
	}

	static Dialog dialog() {
		// getLatestDialog returns the last dialog created; asserting it still shows keeps an
		// earlier, dismissed dialog from passing for the one just opened.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	/** Opens the contacts tab of the main screen and waits for the friends. */
	static View contactsTab(MyMainActivity main, final int rows) throws Exception {
		((RadioGroup) main.findViewById(R.id.rg_tabs)).check(R.id.rb_tab_contact);
		// fragments is private to MyMainActivity; index 2 is the fragment the contacts tab shows.
		java.lang.reflect.Field tabs = MyMainActivity.class.getDeclaredField("fragments");
		tabs.setAccessible(true);
		final Fragment contacts = ((Fragment[]) tabs.get(main))[2];
		// The fragment has a view only once the tab switch has taken effect, so searching it
		// earlier would find nothing.
		TestSupport.until("the contacts tab", () -> contacts.getView() != null);
		final ListView list = (ListView) contacts.getView().findViewById(R.id.list);
		// The count includes the heading row for invitations: with the seed's two friends, 3.
		TestSupport.until("the friends", () -> list.getAdapter().getCount() == rows);
		return contacts.getView();
	}

	@Test
	public void contactsTabListsNewFriendsAndMyFriends() throws Exception {
		// Fed to the listener before the screen exists, so the heading row starts with one unread
		// invitation.
		EMContactManager.getInstance().getContactListener().onContactInvited("10005", "{nickname:新邻居,avatar:}");
		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		View tab = contactsTab(main, 3);
		ListView list = (ListView) tab.findViewById(R.id.list);
		View newFriends = row(list, 0);
		assertEquals("申请与通知", text(newFriends, R.id.name));
		assertEquals("1", text(newFriends, R.id.unread_msg_number));
		assertEquals("老婆", text(row(list, 1), R.id.name)); // the remark stands for 李娜
		assertEquals("L", text(row(list, 1), R.id.header));
		assertEquals("老王", text(row(list, 2), R.id.name));
		// Only the first friend row shows a letter header; the next row's header is hidden.
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.header).getVisibility());

		// The item at position 0 opens the invitations screen; next(main) takes the intent the
		// click started.
		list.performItemClick(null, 0, 0);
		assertEquals(NewFriendsMsgActivity.class.getName(), next(main).getComponent().getClassName());
		// A friend row opens the friend's profile, passing the remark shown in the list and the
		// friend's phone as extras.
		list.performItemClick(null, 1, 1);
		Intent profile = next(main);
		assertEquals(PersonalInformationtwo_activity.class.getName(), profile.getComponent().getClassName());
		assertEquals("老婆", profile.getStringExtra("remark"));
		assertEquals("13800000002", profile.getStringExtra("username"));
	}

	@Test
	public void newFriendsAcceptRefuseAndDeleteInvitations() {
		EMContactManager.getInstance().getContactListener().onContactInvited("10004", "你好");
		EMContactManager.getInstance().getContactListener().onContactInvited("10005", "{nickname:新邻居,avatar:}");
		// An already agreed invitation saved straight to the store; it must come after the two
		// pending ones.
		new InviteMessgeDao(RuntimeEnvironment.getApplication()).saveMessage(accepted("10003"));
		NewFriendsMsgActivity screen = start(NewFriendsMsgActivity.class, new Intent());
		ListView list = list(screen, R.id.list, 3);
		assertEquals("已同意", text(row(list, 2), R.id.user_state)); // pending ones first
		// The {nickname:…} message supplies the row's name and a fixed request text, while a plain
		// message leaves the sender id as name and shows the text itself.
		View neighbour = rowNamed(list, "新邻居");
		assertEquals("请求加你为好友", text(neighbour, R.id.message));
		assertEquals("同意", text(neighbour, R.id.user_state));
		View zhao = rowNamed(list, "10004");
		assertEquals("你好", text(zhao, R.id.message));

		// Tapping the state button accepts; the wait needs the local status and a friends row on
		// the server in both directions.
		neighbour.findViewById(R.id.user_state).performClick();
		TestSupport.until("the acceptance", () -> invite("10005").getStatus() == InviteMesageStatus.AGREED
				&& friends("10001", "10005") && friends("10005", "10001"));
		assertTrue(EMContactManager.getInstance().getContactUserNames().contains("10005"));

		// tv_jujue refuses: the contact manager records the refusal and no friendship row appears.
		zhao.findViewById(R.id.tv_jujue).performClick();
		TestSupport.until("the refusal", () -> invite("10004").getStatus() == InviteMesageStatus.REFUSED);
		assertTrue(EMContactManager.getInstance().getRefusedUserNames().contains("10004"));
		assertFalse(friends("10001", "10004"));

		// A long click opens a popup; its delete item removes the invitation from the store and
		// from the adapter, leaving 2 rows.
		zhao.performLongClick();
		View delete = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		delete.findViewById(R.id.delete_item_title).performClick();
		assertNull(invite("10004"));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void newFriendsRowReusedForAnotherAnswerShowsItsOwnStatusAndReason() {
		// Both answers arrive through the listener, so each becomes a row without a request text.
		EMContactManager.getInstance().getContactListener().onContactAgreed("10004");
		EMContactManager.getInstance().getContactListener().onContactRefused("10005");
		NewFriendsMsgActivity screen = start(NewFriendsMsgActivity.class, new Intent());
		ListView list = list(screen, R.id.list, 2);
		// Row order is not what is tested here, so the refused row's position is looked up by
		// name.
		int refused = "10005".equals(text(row(list, 0), R.id.name)) ? 0 : 1;
		// The other row is passed as convertView, so the adapter must reset visibility and both
		// texts when it recycles a row that showed a different status.
		View reused = list.getAdapter().getView(refused, row(list, 1 - refused), list); // drawn in 10004's agreed row
		assertEquals(View.VISIBLE, reused.findViewById(R.id.user_state).getVisibility());
		assertEquals("拒绝了你的好友申请", text(reused, R.id.user_state));
		assertEquals("", text(reused, R.id.message));
	}

	static View rowNamed(ListView list, String name) {
		// Builds every row in turn; a missing name fails with an AssertionError that names it.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			if (name.equals(text(row, R.id.name))) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	static InviteMessage accepted(String from) {
		// Smallest agreed invitation: the id doubles as sender, user id and nickname, all other
		// fields left at their defaults.
		InviteMessage m = new InviteMessage();
		m.setFrom(from);
		m.setUserid(from);
		m.setNickname(from);
		m.setStatus(InviteMesageStatus.AGREED);
		return m;
	}

	@Test
	public void profileFromNewFriendsAcceptsAnInvitationAndAddsByUserId() {
		EMContactManager.getInstance().getContactListener().onContactInvited("10005", "{nickname:新邻居,avatar:}");
		NewFriendsMsgActivity screen = start(NewFriendsMsgActivity.class, new Intent());
		ListView list = list(screen, R.id.list, 1);
		// Tapping the pending row opens the non-friend profile; the grant is inserted before that
		// profile starts, so its room list loads with one row.
		row(list, 0).performClick();
		granted("10005", "6");
		PersonalInformation_activity profile = start(PersonalInformation_activity.class, next(screen));
		assertEquals("新邻居", text(profile, R.id.tv_usernick));
		View room = row(list(profile, R.id.lv_listview, 1), 0);
		assertEquals("A座1单元101", text(room, R.id.tv_roomname_ampp));
		assertEquals("2024-06-01 10:00:00", text(room, R.id.tv_roomtime_ampp));
		tap(profile.findViewById(R.id.btn_senmessge)); // 同意
		// Accepting from the profile updates the stored invitation and relabels the button for
		// sending a message.
		TestSupport.until("the acceptance", () -> invite("10005").getStatus() == InviteMesageStatus.AGREED);
		assertTrue(friends("10001", "10005"));
		assertEquals("发送消息", text(profile, R.id.btn_senmessge));

		// type 1 (not a friend): the invitation goes to the user id, not the nickname
		PersonalInformation_activity stranger = start(PersonalInformation_activity.class, new Intent()
				.putExtra("type", "1").putExtra("nickname", "小赵").putExtra("userid", "10004"));
		// For a non-friend the button opens a dialog that asks for a reason.
		tap(stranger.findViewById(R.id.btn_senmessge));
		Dialog d = dialog();
		((EditText) d.findViewById(R.id.et_addreason)).setText("我是张三");
		d.findViewById(R.id.btn_addok).performClick();
		TestSupport.until("the invitation", () -> "我是张三".equals(EMContactManager.getInstance().getSentInvitations().get("10004")));

		// a closed profile no longer listens to the chat connection
		int listeners = EMChatManager.getInstance().getConnectionListeners().size();
		// A profile built and destroyed in one go must leave the listener count as it found it.
		Robolectric.buildActivity(PersonalInformation_activity.class, new Intent().putExtra("type", "1")
				.putExtra("userid", "10004")).setup().destroy();
		assertEquals(listeners, EMChatManager.getInstance().getConnectionListeners().size());
	}

	@Test
	public void addContactSearchesAndInvitesButRefusesMyselfAndFriends() throws Exception {
		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		contactsTab(main, 3).findViewById(R.id.tv_add_contact).performClick(); // the tab has loaded the friends
		// The intent the tab's add button started is run directly.
		AddContactActivity add = start(AddContactActivity.class, next(main));
		assertEquals("小赵", search(add, "小赵", 1).get(0));
		ListView found = (ListView) add.findViewById(R.id.lv_user_haoyou);
		assertEquals("添加", text(row(found, 0), R.id.tv_adduser));
		row(found, 0).findViewById(R.id.tv_adduser).performClick();
		TestSupport.until("the invitation", () -> EMContactManager.getInstance().getSentInvitations().containsKey("10004"));
		// The invitation text carries the logged-in user's nickname in the same
		// {nickname:…,avatar:} form the invitations screen reads.
		assertEquals("{nickname:张三,avatar:}", EMContactManager.getInstance().getSentInvitations().get("10004"));

		// Searching oneself or an existing friend still finds one row, but its add button starts
		// the app's AlertDialog activity with a refusal message instead of inviting.
		for (String[] refused : new String[][] { { "张三", "不能添加自己" }, { "李娜", "此用户已是你的好友" } }) {
			search(add, refused[0], 1);
			row(found, 0).findViewById(R.id.tv_adduser).performClick();
			Intent alert = next(add);
			assertEquals(AlertDialog.class.getName(), alert.getComponent().getClassName());
			assertEquals(refused[1], alert.getStringExtra("msg"));
		}
		// Only the first search's invitation was sent; both refusals sent nothing.
		assertEquals(1, EMContactManager.getInstance().getSentInvitations().size());

		search(add, "13899999999", 0); // nobody: 李娜's row goes
	}

	/** Types the keyword, taps 搜索 and returns the names of the rows found. */
	static List<String> search(Activity screen, String keyword, int rows) {
		((EditText) screen.findViewById(R.id.edit_note)).setText(keyword);
		ListView found = (ListView) screen.findViewById(R.id.lv_user_haoyou);
		// The current adapter is kept so the wait ends only when the search installs a new one; a
		// search that kept the same adapter would never end it.
		ListAdapter before = found.getAdapter();
		screen.findViewById(R.id.tv_usersousuo).performClick();
		TestSupport.until("the search", () -> found.getAdapter() != before);
		List<String> names = new ArrayList<String>();
		// Rows are read before the count is checked, so a shorter result throws while reading
		// rather than at the assertion.
		for (int i = 0; i < rows; i++) {
			names.add(text(row(found, i), R.id.tv_username));
		}
		assertEquals(rows, found.getAdapter().getCount());
		return names;
	}

	@Test
	public void newFriendsSearchOffersAddAlreadyFriendAndSmsInvite() {
		NewFriendsMsgActivity screen = start(NewFriendsMsgActivity.class, new Intent());
		((EditText) screen.findViewById(R.id.edit_note)).setText(USER);
		screen.findViewById(R.id.tv_usersousuo).performClick();
		assertEquals("您不能添加自己为好友", ShadowToast.getTextOfLatestToast());

		search(screen, "老王", 1);
		ListView found = (ListView) screen.findViewById(R.id.lv_user_haoyou);
		assertEquals("已是好友", text(row(found, 0), R.id.tv_adduser));

		search(screen, "13912345678", 1); // nobody has this phone
		View invite = row(found, 0);
		assertEquals("邀请", text(invite, R.id.tv_adduser));
		// An unknown number offers an invitation by SMS: the button starts a SENDTO intent
		// addressed to that number.
		invite.findViewById(R.id.tv_adduser).performClick();
		Intent sms = next(screen);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13912345678", sms.getDataString());

		search(screen, "新邻居", 1);
		row(found, 0).findViewById(R.id.tv_adduser).performClick(); // 添加
		Dialog d = dialog();
		d.findViewById(R.id.btn_addok).performClick(); // no reason typed: the default one
		TestSupport.until("the invitation", () -> "邀请你为好友".equals(EMContactManager.getInstance().getSentInvitations().get("10005")));

		((EditText) screen.findViewById(R.id.edit_note)).setText("x");
		screen.findViewById(R.id.tv_usersousuo).performClick();
		assertEquals("最少2个字符", ShadowToast.getTextOfLatestToast());
	}

	/** The device's contacts, as the contacts provider would answer. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the caller's projection, so each row's four values must follow the
			// column order the screen asks for; selection, arguments and sort order are ignored.
			MatrixCursor c = new MatrixCursor(projection);
			// Numbers come in several formats: the spaced one still matches a friend and the +86
			// one matches user 10004, as the phone-contacts test shows.
			c.addRow(new Object[] { "李娜", "138 0000 0002", 0, 1 });
			c.addRow(new Object[] { "赵敏", "+8613800000004", 0, 2 });
			c.addRow(new Object[] { "王五", "13912345678", 0, 3 });
			c.addRow(new Object[] { "我", USER, 0, 4 });
			c.addRow(new Object[] { "座机", "057188880001", 0, 5 });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void phoneContactsAreMatchedAgainstTheServer() {
		// Registering under the contacts authority routes the screen's queries to this provider.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
		PhoneContact_activity screen = start(PhoneContact_activity.class, new Intent());
		ListView list = (ListView) screen.findViewById(R.id.alv_phone_lianxiren);
		// 4 is three listed contacts plus the footer: the rows holding USER and 057188880001 are
		// not listed.
		TestSupport.until("the matches", () -> list.getAdapter().getCount() == 4 && "已添加".equals(state(list, "李娜")));
		assertEquals("添加", state(list, "赵敏"));
		assertEquals("邀请", state(list, "王五"));

		((EditText) screen.findViewById(R.id.filter_edit)).setText("wang");
		assertEquals(2, list.getAdapter().getCount()); // 王五 and the footer
		View wang = list.getAdapter().getView(0, null, list);
		wang.findViewById(R.id.user_state).performClick();
		assertEquals("smsto:13912345678", next(screen).getDataString());

		((EditText) screen.findViewById(R.id.filter_edit)).setText("");
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if ("赵敏".equals(text(row, R.id.name))) {
				row.findViewById(R.id.user_state).performClick();
			}
		}
		// Adding a matched contact goes through the reason dialog; confirming invites user 10004.
		dialog().findViewById(R.id.btn_addok).performClick();
		TestSupport.until("the invitation", () -> EMContactManager.getInstance().getSentInvitations().containsKey("10004"));
	}

	/** The button of the row named name. */
	static String state(ListView list, String name) {
		// Stops one short of the count to skip the footer; returns null when no row has that name.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(text(row, R.id.name))) {
				return text(row, R.id.user_state);
			}
		}
		return null;
	}

	/** 张三 granted the friend one of his rooms earlier (room 6 is A座1单元101). */
	static void granted(String friend, String room) {
		BackendServer server = TestSupport.server();
		synchronized (server.state) {
			// The member row goes in first because the grant row stores that member's generated
			// id.
			Map<String, String> m = State.insert(server.state.members, "room_id", room, "user_id", friend, "role", "其他",
					"effectivetime", "", "time", "2024-06-01 10:00:00");
			State.insert(server.state.table("friend_grants"), "user_id", "10001", "friend_id", friend, "room_id", room,
					"member_id", m.get("id"), "time", "2024-06-01 10:00:00");
		}
	}

	@Test
	public void friendProfileShowsDetailsAndTakesBackAGrant() {
		granted("10002", "6");
		PersonalInformationtwo_activity profile = start(PersonalInformationtwo_activity.class,
				new Intent().putExtra("remark", "老婆").putExtra("username", "13800000002"));
		ListView rooms = list(profile, R.id.lv_listview, 1);
		assertEquals("李娜", text(profile, R.id.tv_usernick));
		assertEquals("老婆", text(profile, R.id.tv_beizhu));
		assertEquals("没有个性签名", text(profile, R.id.tv_gexinqianming));
		View room = row(rooms, 0);
		assertEquals("A座1单元101", text(room, R.id.tv_roomname_ampp));
		assertEquals("2024-06-01 10:00:00", text(room, R.id.tv_roomtime_ampp));

		tap(profile.findViewById(R.id.btn_usersouquan));
		Intent grant = next(profile);
		assertEquals(UserSouQuan_activity.class.getName(), grant.getComponent().getClassName());
		// The grant screen receives the ids of rooms already granted to this friend, here only
		// room 6.
		assertEquals("[6]", grant.getStringArrayListExtra("roomid").toString());
		tap(profile.findViewById(R.id.btn_senmessge));
		Intent chat = next(profile);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat gets the remark as its title and the friend's id separately.
		assertEquals("老婆", chat.getStringExtra("userId"));
		assertEquals("10002", chat.getStringExtra("id"));

		// Deleting asks for confirmation, then removes the grant row, keeps the friend's other
		// memberships and sends a notice naming the room.
		room.findViewById(R.id.iv_dlelt_souquan).performClick();
		dialog().findViewById(R.id.tv_dleate_queding).performClick();
		TestSupport.until("the grant taken back", () -> rows("friend_grants", "friend_id", "10002").isEmpty());
		assertTrue(rows("members", "user_id", "10002").size() == 2); // the seed's rooms 1 and 3 stay
		TestSupport.until("the notice to 李娜", () -> texts("10002").size() == 1);
		assertTrue(texts("10002").get(0).contains("A座1单元101"));
		// With no grants left, the view for having no grant is shown.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.tv_weisouquan).getVisibility());

		// an account that is gone (status 3007), then a login elsewhere (HTTP 1111): the loading dialog goes
		start(PersonalInformationtwo_activity.class, new Intent().putExtra("username", "13800009999"));
		TestSupport.until("the refusal", () -> "没有找到会员相关信息".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		TestSupport.server().newSession(USER);
		start(PersonalInformationtwo_activity.class, new Intent().putExtra("username", "13800000002"));
		Dialog loading = ShadowDialog.getLatestDialog();
		// The dialog captured right after start must be dismissed once the load fails.
		TestSupport.until("the loading dialog gone", () -> !loading.isShowing());
	}

	@Test
	public void remarkIsSavedAndTooLongOneRefused() {
		ActivityController<User_beizhu_activity> c = Robolectric.buildActivity(User_beizhu_activity.class,
				new Intent().putExtra("id", "10003").putExtra("nickname", "")).setup();
		User_beizhu_activity screen = c.get();
		EditText remark = (EditText) screen.findViewById(R.id.et_userbeizhu);
		// An eleven-character remark is refused with a toast and the screen stays open; the
		// three-character one below is accepted.
		remark.setText("隔壁老王的好邻居朋友们");
		tap(screen.findViewById(R.id.tv_send));
		assertEquals("备注太长了记不住！", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		remark.setText("老王头");
		tap(screen.findViewById(R.id.tv_send));
		// Saving finishes with RESULT_OK, returns the remark as nickname and stores it on the
		// server.
		TestSupport.until("the remark saved", () -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
		assertEquals("老王头", Shadows.shadowOf(screen).getResultIntent().getStringExtra("nickname"));
		assertEquals("老王头", rows("remarks", "friend_id", "10003").get(0).get("remark"));
	}

	@Test
	public void grantARoomToAFriendButNotToAStranger() {
		UserSouQuan_activity screen = start(UserSouQuan_activity.class, new Intent().putExtra("id", "10003")
				.putExtra("username", "老王").putStringArrayListExtra("roomid", new ArrayList<String>()));
		// The logged-in user's two rooms, as the server returns them.
		ListView rooms = list(screen, R.id.lv_myroom, 2);
		View room1 = row(rooms, 0);
		assertEquals("1栋1单元101", text(room1, R.id.tv_room_name));
		room1.findViewById(R.id.btn_souquan).performClick();
		// Row 0 is rebuilt on each poll because only a freshly built view shows the button's new
		// text.
		TestSupport.until("the grant", () -> "已授权".equals(text(row(rooms, 0), R.id.btn_souquan)));
		assertEquals("1", rows("friend_grants", "friend_id", "10003").get(0).get("room_id"));
		assertEquals("其他", rows("members", "user_id", "10003").get(1).get("role"));
		// The grantee's conversation receives a notice naming the granted room.
		assertTrue(texts("10003").get(0).contains("1栋1单元101"));

		// For a user who is not a friend, the server refuses the grant with a toast and no grant
		// row is written.
		UserSouQuan_activity stranger = start(UserSouQuan_activity.class, new Intent().putExtra("id", "10004")
				.putExtra("username", "小赵").putStringArrayListExtra("roomid", new ArrayList<String>()));
		ListView mine = list(stranger, R.id.lv_myroom, 2);
		row(mine, 0).findViewById(R.id.btn_souquan).performClick();
		TestSupport.until("the refusal", () -> "非法用户禁止访问".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(rows("friend_grants", "friend_id", "10004").isEmpty());
	}

	@Test
	public void chatSendsAndShowsMessages() {
		ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userId", "老婆").putExtra("id", "10002")).setup();
		ChatActivity chat = c.get();
		assertEquals("老婆", text(chat, R.id.tv_chat_name));
		chat.findViewById(R.id.btn_send).performClick(); // empty: nothing is sent
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("晚上吃什么");
		chat.findViewById(R.id.btn_send).performClick();
		// A send appends to the conversation and empties the input.
		assertEquals("[晚上吃什么]", texts("10002").toString());
		assertEquals("", text(chat, R.id.et_sendmessage));

		EMMessage in = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		in.setFrom("10002");
		in.addBody(new TextMessageBody("火锅"));
		// The reply reaches the app through the message listener; the pause and resume give the
		// screen a chance to refresh before the list is read, with the reply last.
		EMChatManager.getInstance().getMessageListener().onMessageReceived(in);
		c.pause().resume();
		ListView list = list(chat, R.id.list, 2);
		assertEquals("火锅", text(row(list, 1), R.id.tv_chatcontent));
	}

	@Test
	public void pickAFriendReturnsThePick() {
		PickContactNoCheckboxActivity pick = start(PickContactNoCheckboxActivity.class, new Intent());
		ListView list = list(pick, R.id.list, 2);
		// Picking the second friend finishes the screen with that friend's name as result.
		list.performItemClick(null, 1, 1);
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(pick).getResultCode());
		assertEquals("老王", Shadows.shadowOf(pick).getResultIntent().getStringExtra("username"));
	}

	@Test
	public void friendRoutesRefuseADroppedSession() {
		// Sessions are dropped before the screen loads, so its room request is refused and the
		// list stays empty.
		TestSupport.server().dropSessions(USER);
		UserSouQuan_activity screen = start(UserSouQuan_activity.class, new Intent().putExtra("id", "10003")
				.putExtra("username", "老王").putStringArrayListExtra("roomid", new ArrayList<String>()));
		TestSupport.until("the refusal", () -> "非法用户禁止访问".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) screen.findViewById(R.id.lv_myroom)).getAdapter().getCount());
	}

	@Test
	public void newFriendsShowTheNewerOfTwoPendingInvitationsFirst() {
		EMContactManager.getInstance().getContactListener().onContactInvited("10004", "你好");
		EMContactManager.getInstance().getContactListener().onContactInvited("10005", "{nickname:新邻居,avatar:}");
		ListView list = list(start(NewFriendsMsgActivity.class, new Intent()), R.id.list, 2);
		// The later of the two pending invitations is listed first.
		assertEquals("新邻居", text(row(list, 0), R.id.name));
		assertEquals("10004", text(row(list, 1), R.id.name));
	}

	@Test
	public void aPhoneContactWithoutANameIsListedWithTheOthers() {
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(projection);
				// A contact with an empty name still gets a row: 3 is two contacts plus the
				// footer, and state(list, "") finds it.
				c.addRow(new Object[] { "", "13912345678", 0, 1 });
				c.addRow(new Object[] { "李娜", "13800000002", 0, 2 });
				return c;
			}
		});
		ListView list = (ListView) start(PhoneContact_activity.class, new Intent()).findViewById(R.id.alv_phone_lianxiren);
		TestSupport.until("the matches", () -> list.getAdapter().getCount() == 3 && "已添加".equals(state(list, "李娜")));
		assertEquals("邀请", state(list, ""));
	}
}
