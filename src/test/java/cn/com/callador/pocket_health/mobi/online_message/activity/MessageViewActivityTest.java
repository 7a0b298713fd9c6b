/*
 * Checks the online message flow against the server from ServerTest. setUp stores an owner
 * account; boot runs BootReceiver so that account becomes the guest user and MessagePullService is
 * requested. The built service pulls posted messages, saves them in online_message, reports
 * receipt via updateReceiveDate and posts a notification. MessageViewActivity lists stored
 * messages newest first, reports reading via updateReadDate and opens MessageDetailActivity for a
 * row. The guest user lives in the CheckDataHolder singleton, so boot clears it first and tearDown
 * clears it again, and the service kept in pullService is destroyed after each test.
 */
package cn.com.callador.pocket_health.mobi.online_message.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.online_message.service.MessagePullService;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.MainActivity;
import cn.com.callador.pocket_health.mobi.system.activity.SplashActivity;
import cn.com.callador.pocket_health.mobi.system.service.BootReceiver;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Date;
import java.util.Map;

/**
 * 在线消息：开机后台拉取新消息（存入本机、通知栏提示、通知经启动页打开消息），消息列表与详细内容、已读状态
 */
@RunWith(AppTestRunner.class)
public class MessageViewActivityTest extends ServerTest {

	/**
	 * Remote id of the owner saved in setUp; boot checks the guest user carries it, and receipts
	 * must name it as ownerUserId.
	 */
	private static final long OWNER_REMOTE_ID = 1001L;

	private Application app;
	/**
	 * Set only by tests that build the pull service, so tearDown can destroy it; null otherwise.
	 */
	private ServiceController<MessagePullService> pullService;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// 本机存有业主账户（业主注册/登录时存下）
		UserInfo owner = new UserInfo();
		owner.setLoginName("13800138000");
		owner.setNickName("13800138000");
		owner.setRemoteUserId(OWNER_REMOTE_ID);
		owner.setUserType(5);
		owner.setRegisteredDate(new Date());
		DatabaseHelper db = new DatabaseHelper(app);
		// The owner row must exist before boot, because the automatic login on boot looks for a
		// stored owner account.
		db.saveUserInfo(owner);
		db.close();
		AppStart.startApp();
	}

	/** 开机：本机存有业主账户时自动登录，并启动消息拉取服务；返回服务的启动请求 */
	private Intent boot() {
		// Cleared first so the following assertion proves BootReceiver set the guest user, not an
		// earlier test.
		CheckDataHolder.getInstance().setGuestUser(null);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(OWNER_REMOTE_ID, CheckDataHolder.getInstance().getGuestUser().getRemoteUserId());
		// getNextStartedService takes intents off the queue in start order, so the loop skips
		// other services the receiver started until the pull service's request turns up; null
		// means it was never requested.
		Intent started = shadowOf(app).getNextStartedService();
		while (started != null && !MessagePullService.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(app).getNextStartedService();
		}
		assertNotNull(started);
		return started;
	}

	@After
	public void tearDown() {
		if (pullService != null) {
			pullService.destroy();
		}
		// The singleton outlives the test, so the guest user is reset to keep tests independent.
		CheckDataHolder.getInstance().setGuestUser(null);
	}

	private Date tomorrow() {
		// 24 × 3600 × 1000 = 86,400,000 ms ahead; the long literal keeps the product in long
		// arithmetic. This gives expiry dates later than any receive date.
		return new Date(System.currentTimeMillis() + 24L * 3600 * 1000);
	}

	@Test
	public void afterBootNewMessageIsPulledStoredAndNotified() throws Exception {
		// Receiver 0 is stored unchanged in receiver_exp, as checked below.
		final long id = server.postMessage(0, "明天上午九点系统维护", "系统公告", tomorrow());

		pullService = Robolectric.buildService(MessagePullService.class, boot()).create().startCommand(0, 1);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both the receipt and the notification come from background work, so the wait covers them
		// together.
		AppStart.await(() -> server.received("updateReceiveDate").size() > 0 && shadowOf(nm).getAllNotifications().size() > 0);

		// 服务器上标记已接收
		Map<String, Object> receipt = server.received("updateReceiveDate").get(0);
		assertEquals(String.valueOf(id), receipt.get("ids").toString());
		assertEquals(String.valueOf(OWNER_REMOTE_ID), receipt.get("ownerUserId").toString());

		// 本机按字段存下消息
		DatabaseHelper db = new DatabaseHelper(app);
		assertTrue(db.hasOnlineMessage(OWNER_REMOTE_ID, id));
		Cursor c = db.getReadableDatabase().rawQuery(
				"select content, message_type, receiver_exp, expired_date, receive_date from online_message where remote_message_id=?",
				new String[] { String.valueOf(id) });
		assertTrue(c.moveToFirst());
		assertEquals("明天上午九点系统维护", c.getString(0));
		assertEquals("系统公告", c.getString(1));
		assertEquals("0", c.getString(2));
		// Expiry is tomorrow, so it must be later than the receive date written during the pull.
		assertTrue(c.getLong(3) > c.getLong(4));
		c.close();

		// 通知栏：内容即消息，点开经启动页打开消息列表
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("明天上午九点系统维护", shadowOf(n).getContentText().toString());
		// Tapping the notification does not open the list directly: its saved intent targets
		// SplashActivity with the online_message flag set.
		ShadowPendingIntent pi = shadowOf(n.contentIntent);
		Intent open = pi.getSavedIntent();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("online_message", false));
		db.close();

	}

	private MessageViewActivity openMessages() {
		// 主菜单“消息公告”
		Intent intent = new Intent(app, MessageViewActivity.class);
		intent.putExtra("returnClassName", MainActivity.class.getName());
		return Robolectric.buildActivity(MessageViewActivity.class, intent).setup().get();
	}

	private static int iconOf(View row) {
		// Tells read from unread by the drawable resource the icon was created from: msg_new or
		// msg_read.
		return shadowOf(((ImageView) row.findViewById(R.id.imgMessageIcon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void messagesAreListedAndOneIsRead() throws Exception {
		final long first = server.postMessage(OWNER_REMOTE_ID, "请按时测量血压", "健康提醒", tomorrow());
		final long second = server.postMessage(0, "新版本已发布", "系统公告", tomorrow());
		// 后台服务先拉取（接收）消息
		pullService = Robolectric.buildService(MessagePullService.class, boot()).create().startCommand(0, 1);
		AppStart.await(() -> server.received("updateReceiveDate").size() > 0);

		final MessageViewActivity view = openMessages();
		final ListView list = (ListView) view.findViewById(R.id.lstMessages);
		AppStart.await(() -> view.messages.size() == 2);
		// ListView children exist only after the shadow populates them, so this runs before
		// getChildAt and again after the data changes.
		shadowOf(list).populateItems();
		// 新的在上面，未读的显示新消息图标
		View top = list.getChildAt(0);
		assertEquals("新版本已发布", ((TextView) top.findViewById(R.id.txtContent)).getText().toString());
		assertEquals("系统公告", ((TextView) top.findViewById(R.id.txtMessageType)).getText().toString());
		assertEquals(R.drawable.msg_new, iconOf(top));
		assertEquals(View.GONE, view.findViewById(R.id.vw_no_more_data).getVisibility());
		AppStart.await(() -> server.received("updateReadDate").size() > 0);
		// Read dates are reported for the ids in list order, newest first: second, then first,
		// joined by a comma.
		assertEquals(second + "," + first, server.received("updateReadDate").get(0).get("ids").toString());

		// 点开第二条：详细内容
		View row = list.getChildAt(1);
		// Row 1 is the older message, the one addressed to the owner.
		list.performItemClick(row, 1, list.getAdapter().getItemId(1));
		Intent detailIntent = shadowOf(view).getNextStartedActivity();
		assertEquals(MessageDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, detailIntent).setup().get();
		assertEquals("请按时测量血压", ((TextView) detail.findViewById(R.id.txtContent)).getText().toString());
		assertEquals("健康提醒", ((TextView) detail.findViewById(R.id.txtMessageType)).getText().toString());
		assertFalse(((TextView) detail.findViewById(R.id.txtSendDate)).getText().toString().isEmpty());

		// 返回后该条显示为已读
		shadowOf(view).receiveResult(detailIntent, android.app.Activity.RESULT_CANCELED, null);
		shadowOf(list).populateItems();
		assertEquals(R.drawable.msg_read, iconOf(list.getChildAt(1)));

		// 再次打开：服务器已记下阅读时间，都显示为已读
		final MessageViewActivity again = openMessages();
		AppStart.await(() -> again.messages.size() == 2);
		ListView list2 = (ListView) again.findViewById(R.id.lstMessages);
		shadowOf(list2).populateItems();
		assertEquals(R.drawable.msg_read, iconOf(list2.getChildAt(0)));
		assertEquals(R.drawable.msg_read, iconOf(list2.getChildAt(1)));
	}

	@Test
	public void withoutMessagesTheEmptyHintShows() throws Exception {
		boot();
		final MessageViewActivity view = openMessages();
		AppStart.await(() -> server.received("queryReceivesMessage").size() > 0);
		// The hint is awaited only after the query reached the server, so the empty list reflects
		// the server's reply.
		AppStart.await(() -> view.findViewById(R.id.vw_no_more_data).getVisibility() == View.VISIBLE);
		assertEquals(0, view.messages.size());
	}

	@Test
	public void messagesArrivingTogetherAreAllAddedOnTop() throws Exception {
		server.postMessage(OWNER_REMOTE_ID, "请按时测量血压", "健康提醒", tomorrow());
		pullService = Robolectric.buildService(MessagePullService.class, boot()).create().startCommand(0, 1);
		AppStart.await(() -> server.received("updateReceiveDate").size() > 0);
		final MessageViewActivity view = openMessages();
		AppStart.await(() -> view.messages.size() == 1);

		// 列表打开时又到了两条：服务再次启动即拉取，消息列表随之刷新
		server.postMessage(0, "新版本已发布", "系统公告", tomorrow());
		server.postMessage(OWNER_REMOTE_ID, "今天记得运动", "健康提醒", tomorrow());
		// A second start command, start id 2, makes the running service pull again. The open list
		// must put both new messages above the old one, with the last one posted first.
		pullService.startCommand(0, 2);
		AppStart.await(() -> view.messages.size() == 3);
		assertEquals("今天记得运动", ((Map) view.messages.get(0)).get("content"));
		assertEquals("新版本已发布", ((Map) view.messages.get(1)).get("content"));
		assertEquals("请按时测量血压", ((Map) view.messages.get(2)).get("content"));
	}
}
