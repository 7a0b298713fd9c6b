/*
 * Tests DataSyncTask2, which calls a named server method with a parameter map, adds phone fields
 * from CheckDataHolder, and delivers the reply to a Handler as one message. The message carries
 * the caller's what code on success or 351 on failure. setUp fills the holder the way start-up
 * does and makes a main-looper handler that keeps copies of messages. run executes a task on the
 * test thread, idles the looper and takes exactly one message. DataSyncTask2.fromMessage gives
 * back either a Map of strings or plain text, depending on the reply.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.AsciiReverser;
import cn.com.callador.pocket_health.mobi.util.PasswordHasher;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 与服务器的传输(ServerApi 经 DataSyncTask2): 请求参数、回答的 Map/文本, 以及失败的处理.
 */
@RunWith(AppTestRunner.class)
public class DataSyncTask2Test extends ServerTest {

	private Context context;
	private final List<Message> messages = new ArrayList<Message>();
	private Handler handler;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// 与启动时相同: 设置、服务器地址、手机标识
		CheckDataHolder holder = CheckDataHolder.getInstance();
		holder.setSettings(new DatabaseHelper(context).loadAppConf(context));
		holder.setSubtitle(context.getString(R.string.web_url));
		holder.setRemark("860000000000001");
		holder.setLabel("89860000000000000001");
		holder.setCode("2.2");
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		};
	}

	/**
	 * Removing the message leaves the list empty, so the next run's check for exactly one message
	 * applies to that run only.
	 */
	private Message run(DataSyncTask2 task) {
		task.run();
		ShadowLooper.idleMainLooper();
		assertEquals(1, messages.size());
		return messages.remove(0);
	}

	/**
	 * Registration fields: the password goes through PasswordHasher.hash, the answer through
	 * reverseAsciiChars, and dataUserType is a Boolean.
	 */
	private Map<String, Object> account(String loginName, String password, String nickName) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", loginName);
		params.put("password", PasswordHasher.hash(password));
		params.put("nickName", nickName);
		params.put("passwordQuestion", "出生地");
		params.put("passwordAnswer", AsciiReverser.reverseAsciiChars("hangzhou"));
		params.put("dataUserType", true);
		return params;
	}

	@Test
	public void mapReplyArrivesAsStringsAndRequestCarriesPhoneFields() throws Exception {
		Message msg = run(new DataSyncTask2("saveMobiUser", account("13900000001", "123456", "张三"), handler, 7));

		assertEquals(7, msg.what);
		Map<?, ?> reply = (Map<?, ?>) DataSyncTask2.fromMessage(msg);
		// 数字也以文本到达, 调用方 toString 后再解析
		assertTrue(reply.get("userId") instanceof String);
		Map<String, Object> got = server.received("saveMobiUser").get(0);
		assertEquals("860000000000001", got.get("deviceId"));
		assertEquals("89860000000000000001", got.get("simSerial"));
		assertEquals("2.2", got.get("apkVersionName"));
		// pageSize is added by the task even though the caller never set it.
		assertEquals("30", got.get("pageSize"));
		// A Boolean parameter is sent as its text "true".
		assertEquals("true", got.get("dataUserType"));
	}

	@Test
	public void chineseTextAndMirroredPasswordRoundTrip() throws Exception {
		run(new DataSyncTask2("saveMobiUser", account("13900000002", "abc123", "李四"), handler, 1));

		Map<String, Object> query = new HashMap<String, Object>();
		query.put("loginName", "13900000002");
		// The login query sends the plain password through reverseAsciiChars, not hashed as at
		// registration, and the server still matches the account.
		query.put("password", AsciiReverser.reverseAsciiChars("abc123"));
		query.put("userType", 7);
		Map<?, ?> user = (Map<?, ?>) DataSyncTask2.fromMessage(
				run(new DataSyncTask2("queryMobiUserByLoginAndPwd", query, handler, -1)));

		assertEquals("李四", user.get("userName"));
		// The answer stored reversed comes back in its original spelling.
		assertEquals("hangzhou", user.get("passwordAnswer"));

		// One changed character in the password yields a user map whose userId is "0", not an
		// error message.
		query.put("password", AsciiReverser.reverseAsciiChars("abc124"));
		user = (Map<?, ?>) DataSyncTask2.fromMessage(
				run(new DataSyncTask2("queryMobiUserByLoginAndPwd", query, handler, -1)));
		assertEquals("0", user.get("userId"));
	}

	@Test
	public void textReplyStaysPlainText() throws Exception {
		Map<String, Object> login = new HashMap<String, Object>();
		login.put("loginName", "nobody");
		login.put("password", AsciiReverser.reverseAsciiChars("x"));
		Message msg = run(new DataSyncTask2("restoreDataLogin", login, handler, 2));

		assertEquals(2, msg.what);
		Object reply = DataSyncTask2.fromMessage(msg);
		assertTrue(reply instanceof String);
		// Replies that are not maps stay as one String; this refusal starts with "failed" and a
		// newline.
		assertTrue(((String) reply).startsWith("failed\n"));
	}

	@Test
	public void methodTheServerLacksGives351WithTheUrl() throws Exception {
		Message msg = run(new DataSyncTask2("noSuchMethod", new HashMap(), handler, 5));

		assertEquals(351, msg.what);
		// The failure message carries the URL it tried: web_url + "/mobiDataSync.action?method=" +
		// the method name.
		assertEquals(context.getString(R.string.web_url) + "/mobiDataSync.action?method=noSuchMethod",
				msg.getData().getString("url"));
	}

	@Test
	public void serverOutOfServiceGives351() throws Exception {
		server.setAvailable(false);
		Message msg = run(new DataSyncTask2("saveMobiUser", account("13900000003", "1", "王五"), handler, 5));

		assertEquals(351, msg.what);
	}
}
