/*
 * Exercises message delivery end to end. A second Smack client logs in as the property account and
 * sends JSON chat messages to the test user through the backend's embedded Vysper XMPP server. The
 * app's chat services, started by online(), receive, store and notify those messages. setUp clears
 * the user's lingering sessions and offline stanzas; tearDown destroys the started services and
 * disconnects both clients. Other tests seed the backend's notices and messages tables under the
 * state lock and drive the notice center's lists by touch, scroll and click.
 */
package com.fenlenia.dgj;

import static com.fenlenia.dgj.TestSupport.next;
import static com.fenlenia.dgj.TestSupport.tap;
import static com.fenlenia.dgj.TestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.OfflineStorageProvider;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.State;

import com.fenlenia.dgj.activity.AccreditMessage;
import com.fenlenia.dgj.activity.Gonggaomessge_activity;
import com.fenlenia.dgj.activity.MessageDetail;
import com.fenlenia.dgj.activity.MessageDetail2;
import com.fenlenia.dgj.activity.MyMainActivity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.SoundPlayer;
import com.fenlenia.dgj.activity.UserMessageXiangQing;
import com.fenlenia.dgj.activity.VideoPlay;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.db.DBhelper;
import com.fenlenia.dgj.db.HashMapList;
import com.fenlenia.dgj.manager.XmppConnectionManager;
import com.fenlenia.dgj.service.IMChatService;
import com.fenlenia.dgj.service.ReConnectService;
import com.fenlenia.dgj.util.GRXX_ImageView;

/** Messages: pushed messages over XMPP, the messages tab, notices and personal messages, notice detail with pictures, sound and video. */
@RunWith(DgjTestRunner.class)
public class MessageTest {
	/**
	 * Login phone number. After login, room 1 becomes the current room, and the pushes target it
	 * with roomid 1.
	 */
	static final String USER = "13800000001"; // 张三: owner of room 1 in 阳光花园 (cell 1), room 6 in 翠苑小区
	/**
	 * Base URL of the notice media. The detail screen's sound and video links are this plus the
	 * shown file name.
	 */
	static final String MEDIA = "http://manage.server.example/files/notice/";

	/**
	 * Service controllers started by online(). They are destroyed in tearDown so no service
	 * outlives the test.
	 */
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
	/**
	 * Every MediaPlayer created during the test, in creation order. The video's player is the last
	 * one.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * The property's XMPP client. push creates it on first use, and tearDown disconnects it.
	 */
	private XMPPConnection property;

	@Before
	public void setUp() throws Exception {
		TestSupport.server().reset();
		// 张三's XMPP sessions and stored messages left by earlier tests would take or add to the pushes here
		ServerRuntimeContext xmpp = TestSupport.server().xmpp().getServerRuntimeContext();
		// Sessions are looked up by full JID and ended. The stanzas stored offline for the bare
		// JID are then fetched, which takes them out of storage, so old pushes are not delivered
		// to this test.
		Entity jid = EntityImpl.parse(USER + "@" + BackendServer.DOMAIN);
		// Up to six tries, 200 ms apart. The sixth failure is rethrown.
		for (int i = 0; ; i++) {
			try { // an earlier test's disconnect may be ending a session meanwhile (the registry changes, or the resource goes)
				for (SessionContext session : xmpp.getResourceRegistry().getSessions(jid)) {
					session.endSession(SessionContext.SessionTerminationCause.CONNECTION_ABORT);
				}
				break;
			} catch (RuntimeException e) {
				if (i == 5) throw e;
				Thread.sleep(200);
			}
		}
		((OfflineStorageProvider) xmpp.getStorageProvider(OfflineStorageProvider.class)).getStanzasForBareJID(jid.getFullQualifiedName());
		// Keeps the players themselves, so isPlaying can be read on the video's player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() {
		for (ServiceController<?> s : services) {
			s.destroy();
		}
		// Disconnects the app's connection and then, if one was made, the property client.
		TestSupport.disconnect(XmppConnectionManager.getInstance().getConnection());
		if (property != null) {
			TestSupport.disconnect(property);
		}
	}

	/** Logs 张三 in (his first room, 1, becomes the current room) and opens the messages tab. */
	static ActivityController<MyMainActivity> messagesTab() {
		TestSupport.login(USER, "123456");
		// Login makes the first room current, and the pushes below send roomid 1 to match it.
		assertEquals("1", DGJApplication.getInstance().getLoginConfig().getCurrentRoomId());
		ActivityController<MyMainActivity> main = Robolectric.buildActivity(MyMainActivity.class).setup();
		main.get().findViewById(R.id.rb_tab_message).performClick();
		// The list view exists only once the messages fragment is in place.
		until("the messages tab", () -> main.get().findViewById(R.id.lv_message) != null);
		return main;
	}

	/** Starts the chat services as DGJApplication.startService would, and lets ReConnectService log in to XMPP. */
	void online() {
		// startCommand(0, 1) passes no flags and start id 1.
		services.add(Robolectric.buildService(IMChatService.class).create().startCommand(0, 1));
		services.add(Robolectric.buildService(ReConnectService.class).create());
		// The broadcast prompts ReConnectService to connect. The wait ends once the app's
		// connection is authenticated.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("reconect_action"));
		until("the XMPP login", () -> XmppConnectionManager.getInstance().getConnection().isAuthenticated());
	}

	/** The property (阳光物业) pushes a chat message to 张三 from its own XMPP client. */
	void push(JSONObject body) throws Exception {
		if (property == null) {
			// Connects to the embedded server on the loopback address and standard XMPP port, then
			// logs in with the property account, once per test.
			property = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222));
			property.connect();
			property.login("13900000009", "admin888");
		}
		// The JSON text is the chat body. The recipient is addressed at 127.0.0.1.
		property.getChatManager().createChat(USER + "@127.0.0.1", null).sendMessage(body.toString());
	}

	static JSONObject notice(String title) throws Exception {
		// The file field is itself a JSON string. Picture paths are joined by "|", and the sound
		// and the video are each given as a shown name, then "+", then a path.
		JSONObject file = new JSONObject().put("imageFile", "files/notice/notice1.png|files/notice/notice2.png")
				.put("audioFile", "notice.wav+files/notice/notice.wav").put("videoFile", "notice.mp4+files/notice/notice.mp4");
		// roomid 1 matches the current room. The houseName value is the category under which the
		// notice is later queried.
		return new JSONObject().put("houseName", "公共消息").put("title", title).put("content", "明天9点到12点停电检修")
				.put("sendTime", "2024-06-05 08:00:00").put("messageType", "通知").put("roomid", "1").put("file", file.toString());
	}

	static ListView rows(Activity main) {
		return (ListView) main.findViewById(R.id.lv_message);
	}

	static View row(ListView list, int i) {
		// Builds a fresh row view with nothing to recycle, so its text reflects the current data.
		return list.getAdapter().getView(i, null, list);
	}

	/** The row showing text in view id (a push left over from an earlier test may stand beside it), or -1. */
	static int rowWith(ListView list, int id, String text) {
		// Returns -1 while the adapter is still null.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (text.equals(text(row(list, i), id))) {
				return i;
			}
		}
		return -1;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Reads the whole body from the backend's file server, so the test can check that the media
	 * files are really served.
	 */
	static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void pushedNoticeIsStoredNotifiedAndShowsPicturesSoundAndVideo() throws Exception {
		ActivityController<MyMainActivity> main = messagesTab();
		// With no messages yet, the empty-list notice is visible.
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.tv_no_message).getVisibility());
		online();
		push(notice("停电通知"));
		until("the notice in the messages tab", () -> rowWith(rows(main.get()), R.id.msg_title, "停电通知") >= 0);
		int index = rowWith(rows(main.get()), R.id.msg_title, "停电通知");
		View row = row(rows(main.get()), index);
		// A new push shows the unread dot and posts a notification whose ticker is the title.
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_unread).getVisibility());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("停电通知", Shadows.shadowOf(nm).getAllNotifications().get(0).tickerText.toString());

		rows(main.get()).performItemClick(row, index, index);
		MessageDetail2 detail = open(MessageDetail2.class, next(main.get()));
		// Pausing and resuming reloads the list, which then shows the notice at row 0 as read.
		main.pause().resume();
		assertEquals(View.INVISIBLE, row(rows(main.get()), 0).findViewById(R.id.iv_unread).getVisibility());
		assertEquals("停电通知", text(detail.getWindow().getDecorView(), R.id.msg_title));
		assertEquals("2024-06-05 08:00:00", text(detail.getWindow().getDecorView(), R.id.tv_msg_time));

		// pictures: swipe, then one full screen
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewPager_msg);
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		// Tapping the picture on page 1 opens MessageDetail full screen, with both paths in the
		// image loader's IMAGES extra.
		pager.findViewById(R.id.image).performClick();
		Intent full = next(detail);
		assertArrayEquals(new String[] {"files/notice/notice1.png", "files/notice/notice2.png"},
				full.getStringArrayExtra("com.nostra13.example.universalimageloader.IMAGES"));
		MessageDetail big = open(MessageDetail.class, full);
		assertEquals(2, ((ViewPager) big.findViewById(R.id.pager)).getAdapter().getCount());
		ActivityController<MessageDetail> pictures = Robolectric.buildActivity(MessageDetail.class, full).setup();
		((ViewPager) pictures.get().findViewById(R.id.pager)).setCurrentItem(0);
		pictures.recreate(); // a rotation keeps the picture shown
		assertEquals(0, ((ViewPager) pictures.get().findViewById(R.id.pager)).getCurrentItem());
		// The served files are real: a PNG signature byte here, then a WAV file's RIFF header,
		// then the ftyp box at offset 4 of an MP4.
		assertEquals((byte) 0x89, get(MEDIA + "notice2.png")[0]);

		// the sound plays in SoundPlayer
		assertEquals("notice.wav", text(detail.getWindow().getDecorView(), R.id.sound_path));
		detail.findViewById(R.id.sound_path).performClick();
		Intent sound = next(detail);
		assertEquals(MEDIA + "notice.wav", sound.getStringExtra("url"));
		assertEquals("RIFF", new String(get(MEDIA + "notice.wav"), 0, 4));
		// ShadowMediaPlayer prepares only sources it has media info for. The URL is registered
		// with a 1000 ms duration and no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "notice.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		SoundPlayer player = open(SoundPlayer.class, sound);
		// SoundPlayer shows 播放中 once playback has started.
		until("the sound", () -> "播放中".equals(text(player.getWindow().getDecorView(), R.id.tv_sound_state)));

		// the video plays in VideoPlay after the data warning
		detail.findViewById(R.id.vd_path).performClick();
		Intent video = next(detail);
		assertEquals(MEDIA + "notice.mp4", video.getStringExtra("url"));
		assertEquals("ftyp", new String(get(MEDIA + "notice.mp4"), 4, 4));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "notice.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		VideoPlay play = open(VideoPlay.class, video);
		play.findViewById(R.id.btnPlayUrl).performClick();
		// Play first shows the warning dialog, and its negative button goes on to play.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		MediaPlayer videoPlayer = players.get(players.size() - 1);
		until("the video", () -> videoPlayer.isPlaying());
	}

	@Test
	public void roomRequestOpensAccreditMessageWithTheApplicant() throws Exception {
		ActivityController<MyMainActivity> main = messagesTab();
		online();
		// An authorization request. Its row content is the applicant's name followed by 申请住房授权.
		push(new JSONObject().put("houseName", "申请授权").put("masterName", "张伟").put("masterNum", USER)
				.put("applyName", "陈晨").put("applyNum", "13800000005").put("cellName", "阳光花园1栋1单元101")
				.put("applyType", "家人").put("roomid", "1").put("sendTime", "2024-06-05 09:00:00"));
		until("the request in the messages tab", () -> rowWith(rows(main.get()), R.id.msg_content, "陈晨申请住房授权") >= 0);
		int index = rowWith(rows(main.get()), R.id.msg_content, "陈晨申请住房授权");
		View row = row(rows(main.get()), index);
		rows(main.get()).performItemClick(row, index, index);
		Intent accredit = next(main.get());
		// The request opens AccreditMessage marked undispose, with name, phone, room and type
		// filled in and the pass button shown.
		assertEquals("undispose", accredit.getStringExtra("dispose"));
		View screen = open(AccreditMessage.class, accredit).getWindow().getDecorView();
		assertEquals("陈晨", text(screen, R.id.apply_name));
		assertEquals("13800000005", text(screen, R.id.apply_phone));
		assertEquals("阳光花园1栋1单元101", text(screen, R.id.apply_room));
		assertEquals("家人", text(screen, R.id.tv_type1));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_pass).getVisibility());
	}

	@Test
	public void noticeSentWhileOfflineArrivesAtTheNextXmppLogin() throws Exception {
		ActivityController<MyMainActivity> main = messagesTab();
		// Pushed before the app logs in to XMPP, so the server keeps it and nothing shows. The
		// login in online() delivers it.
		push(notice("离线通知"));
		assertEquals(0, rows(main.get()).getCount());
		online();
		until("the offline notice", () -> rowWith(rows(main.get()), R.id.msg_title, "离线通知") >= 0);
	}

	@Test
	public void roomTakenAwayClearsItAndReturnsToTheMainScreen() throws Exception {
		ActivityController<MyMainActivity> main = messagesTab();
		online();
		// The main activity is paused so that a MessageDetail2 screen is in front when the removal
		// arrives.
		main.pause();
		MessageDetail2 detail = Robolectric.buildActivity(MessageDetail2.class, new Intent().putExtra("title", "t")
				.putExtra("content", "c")).setup().get();
		// A 删除用户 push for the current room clears the current room, finishes the open screen and
		// starts the main screen from it.
		push(new JSONObject().put("title", "删除用户").put("roomid", "1").put("houseName", "公共消息"));
		until("the return to the main screen", () -> detail.isFinishing());
		assertEquals(MyMainActivity.class.getName(), next(detail).getComponent().getClassName());
		assertEquals("", DGJApplication.getInstance().getLoginConfig().getCurrentRoomId());

		// in the background the service itself clears the room, and its listener goes on taking messages
		RuntimeEnvironment.getApplication().getSharedPreferences("eim_login_set", Context.MODE_PRIVATE).edit()
				.putString("cur_roomId", "1").commit();
		// The current room is put back in the login preferences. An empty running-process list
		// makes the app count as not in front, so the service handles the next removal itself.
		Shadows.shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
		push(new JSONObject().put("title", "删除用户").put("roomid", "1").put("houseName", "公共消息"));
		// The service has no activity to start from, so its intent carries FLAG_ACTIVITY_NEW_TASK.
		// That flag is what tells this start apart.
		until("the main screen from the service", () -> {
			Intent i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return i != null && (i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
		});
		assertEquals("", DGJApplication.getInstance().getLoginConfig().getCurrentRoomId());
		// A notice with an empty roomid, the current room now being empty.
		push(notice("后续通知").put("roomid", ""));
		// the service notifies once it has stored the notice; polling the store meanwhile would race its open and close
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		until("the next notice notified", () -> Shadows.shadowOf(nm).getAllNotifications().stream()
				.anyMatch(n -> "后续通知".equals(String.valueOf(n.tickerText))));
		// Exactly one public notice with an empty room is stored for the user.
		assertEquals(1, HashMapList.query(USER, "公共消息", "").size());
	}

	@Test
	public void noticesPageRefreshAndOpenOne() throws Exception {
		synchronized (TestSupport.server().state) {
			for (int i = 1; i <= 9; i++) {
				// Nine old notices for cell 1, added to those the backend already holds.
				State.insert(TestSupport.server().state.notices, "cell_id", "1", "title", "旧通知" + i, "content", "内容" + i,
						"messagetype", "通知", "sendtime", "2024-01-0" + i + " 10:00:00", "pusherman", "阳光物业", "images", "");
			}
		}
		ActivityController<MyMainActivity> main = messagesTab();
		main.get().findViewById(R.id.btn_msg_center).performClick();
		Gonggaomessge_activity center = open(Gonggaomessge_activity.class, next(main.get()));
		ListView list = (ListView) center.findViewById(R.id.lv_ggxx);
		// Row 0 is a header and the last row is a footer, so a full first page holds 10 notices.
		// The newest seeded one, 停水通知, comes first.
		until("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 12); // header + 10 + footer
		assertEquals("停水通知", text(list.getAdapter().getView(1, null, list), R.id.msg_title));

		synchronized (TestSupport.server().state) {
			State.insert(TestSupport.server().state.notices, "cell_id", "1", "title", "新通知", "content", "刚发布",
					"messagetype", "通知", "sendtime", "2024-06-09 10:00:00", "pusherman", "阳光物业", "images", "");
		}
		// A pull-down from y 10 to y 600 triggers a refresh, which brings the new notice to the
		// top.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 600, 0));
		until("the refresh", () -> "新通知".equals(text(list.getAdapter().getView(1, null, list), R.id.msg_title)));

		// scrolled to the footer, the list asks for the next page
		list.setSelection(list.getCount() - 1);
		// The list must be laid out before its last visible position reaches the footer. Then the
		// scroll listener, called directly with SCROLL_STATE_IDLE, loads the next page.
		center.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		center.getWindow().getDecorView().layout(0, 0, 480, 800);
		((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The second page adds three rows.
		until("the second page", () -> list.getAdapter().getCount() == 15);

		// Clicking row 1 opens the notice detail, which loads 新通知 from the backend.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		UserMessageXiangQing one = open(UserMessageXiangQing.class, next(center));
		until("the notice", () -> "新通知".equals(text(one.getWindow().getDecorView(), R.id.tv_usermsg_title)));
		assertEquals("刚发布", text(one.getWindow().getDecorView(), R.id.tv_usermsg_content).trim());

		// An unknown id makes the detail show a toast and leave the title empty.
		UserMessageXiangQing none = Robolectric.buildActivity(UserMessageXiangQing.class,
				new Intent().putExtra("id", "999")).setup().get();
		until("the refusal", () -> "没有找到相关记录或者记录待审核".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(none.getWindow().getDecorView(), R.id.tv_usermsg_title));
	}

	@Test
	public void personalMessagesSelectSeveralAndDelete() throws Exception {
		synchronized (TestSupport.server().state) {
			// One unread personal message for user 10001.
			State.insert(TestSupport.server().state.messages, "user_id", "10001", "title", "停车提醒", "content", "请勿占用消防通道",
					"messagetype", "通知", "sendtime", "2024-06-01 08:30:00", "pusherman", "阳光物业", "images", "", "read", "0");
		}
		ActivityController<MyMainActivity> main = messagesTab();
		online();
		// The unread count is kept under the user name followed by 消息. A personal-bill push raises
		// it to 1.
		String badge = DGJApplication.getInstance().getUserName() + "消息";
		push(new JSONObject().put("houseName", "个人账单").put("title", "缴费提醒").put("content", "6月物业费未缴")
				.put("sendTime", "2024-06-05 10:00:00").put("roomid", "1"));
		until("the count", () -> DBhelper.getint(badge) == 1);
		main.get().findViewById(R.id.btn_msg_center).performClick();
		Gonggaomessge_activity center = open(Gonggaomessge_activity.class, next(main.get()));
		TextView bubble = (TextView) center.findViewById(R.id.tv_grxx_bubble);
		assertEquals(View.VISIBLE, bubble.getVisibility());
		assertEquals("1", bubble.getText().toString());
		// Opening the personal tab hides the bubble and resets the count to 0.
		center.findViewById(R.id.lay1).performClick();
		assertEquals(View.INVISIBLE, bubble.getVisibility());
		assertEquals(0, DBhelper.getint(badge));

		ListView list = (ListView) center.findViewById(R.id.lv_grxx);
		// The list holds a header, three messages and a footer.
		until("the personal messages", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("停车提醒", text(first, R.id.msg_title));
		// Tapping two check marks shows the delete bar. Deleting removes both messages from the
		// list and from the backend, leaving 报修已受理.
		tap(first.findViewById(R.id.image_amp));
		tap(list.getAdapter().getView(3, null, list).findViewById(R.id.image_amp));
		assertEquals(View.VISIBLE, center.findViewById(R.id.rl_grxx_delete).getVisibility());
		tap(center.findViewById(R.id.icon_delete));
		until("the delete", () -> list.getAdapter().getCount() == 3);
		assertEquals("报修已受理", text(list.getAdapter().getView(1, null, list), R.id.msg_title));
		synchronized (TestSupport.server().state) {
			List<Map<String, String>> left = State.where(TestSupport.server().state.messages, "user_id", "10001");
			assertEquals(1, left.size());
			assertEquals("报修已受理", left.get(0).get("title"));
			State.insert(TestSupport.server().state.messages, "user_id", "10001", "title", "门禁升级", "content", "明天更换门禁",
					"messagetype", "通知", "sendtime", "2024-06-08 08:00:00", "pusherman", "阳光物业", "images", "", "read", "0");
		}
		// selected, then the list is pulled to refresh: the new list starts with nothing selected
		tap(list.getAdapter().getView(1, null, list).findViewById(R.id.image_amp));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0)); // beside the rows' check boxes
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300, 600, 0));
		// The refreshed list has the new message at row 1 and nothing selected.
		until("the refresh", () -> list.getAdapter().getCount() == 4);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("门禁升级", text(row, R.id.msg_title));
		tap(row.findViewById(R.id.image_amp));
		// the selected row's view, recycled for the message below, shows that one unselected
		assertFalse(((GRXX_ImageView) list.getAdapter().getView(2, row, list).findViewById(R.id.image_amp)).isImage());
		// Only 门禁升级 was selected, so the second delete leaves just 报修已受理 on the server.
		tap(center.findViewById(R.id.icon_delete));
		until("the second delete", () -> list.getAdapter().getCount() == 3);
		synchronized (TestSupport.server().state) {
			List<Map<String, String>> left = State.where(TestSupport.server().state.messages, "user_id", "10001");
			assertEquals(1, left.size());
			assertEquals("报修已受理", left.get(0).get("title"));
		}
	}

	@Test
	public void noticeListReceiverGoesOnPauseAndComesBackOnResume() {
		TestSupport.login(USER, "123456");
		ActivityController<Gonggaomessge_activity> center = Robolectric.buildActivity(Gonggaomessge_activity.class).setup();
		center.pause().resume();
		// After a pause and a resume, exactly one GGXXFragment receiver is registered for
		// outtimenotice, not two. Pausing unregisters it.
		assertEquals(1, noticeReceivers());
		center.pause();
		assertEquals(0, noticeReceivers());
	}

	static long noticeReceivers() {
		// Other receivers registered for the same action are not counted.
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("outtimenotice")).stream()
				.filter(r -> r.getClass().getName().contains("GGXXFragment")).count();
	}

	@Test
	public void timeTickRestartsTheChatServicesUntilTheyAreStopped() {
		TestSupport.freshApp();
		DGJApplication app = DGJApplication.getInstance();
		app.startService();
		// Drains the starts made by startService, so later checks see only the restarts.
		while (Shadows.shadowOf(app).getNextStartedService() != null) {
		}
		// A time tick starts IMChatService and then ReConnectService again.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		until("the restart", () -> Shadows.shadowOf(app).peekNextStartedService() != null);
		assertEquals(IMChatService.class.getName(), Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(ReConnectService.class.getName(), Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
		// After stopService, a time tick starts nothing.
		app.stopService();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		ShadowLooper.idleMainLooper();
		assertEquals(null, Shadows.shadowOf(app).getNextStartedService());
	}
}
