/*
 * Tests for ActiveModuleService, which asks the server which modules are active for this device
 * and owner, keeps the answer, and broadcasts it as a "modules" extra on packageName +
 * ".QUERY_MODULES_RESP". setUp fills CheckDataHolder with settings, a device sid, the server
 * address and an owner with a remote user id. It also registers a receiver that collects every
 * answer in arrival order, and awaitAnswers polls until the expected count has arrived. Tests then
 * send the QUERY_MODULES or QUERY_MODULES_CMD broadcast and count the server's queryActiveModules
 * requests, to show when the kept answer is reused instead of asking again.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 模块激活: 服务向服务器查询本机已激活的模块, 服务器一律拒绝; 结果存下并广播给主界面.
 */
@RunWith(AppTestRunner.class)
public class ActiveModuleServiceTest extends ServerTest {

	private Context context;
	private final List<String> answers = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		CheckDataHolder holder = CheckDataHolder.getInstance();
		holder.setSettings(new DatabaseHelper(context).loadAppConf(context));
		holder.getSettings().setDeviceSid("PH0014410100001");
		holder.setSubtitle(context.getString(R.string.web_url));
		UserInfo owner = new UserInfo();
		owner.setRemoteUserId(1001L);
		holder.setGuestUser(owner);
		// Registered on the application context, so it receives answers broadcast from the service
		// during every test in this class instance.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				answers.add(intent.getStringExtra("modules"));
			}
		}, new IntentFilter(context.getPackageName() + ".QUERY_MODULES_RESP"));
	}

	private void awaitAnswers(int count) throws InterruptedException {
		// Polls for up to 200 rounds of 25 ms, about 5 s. Each round idles the main looper so
		// broadcasts posted from background work are delivered. The final equality check also
		// fails if more answers arrive than expected.
		for (int i = 0; i < 200 && answers.size() < count; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(count, answers.size());
	}

	@Test
	public void serverRefusesActivationAndTheRefusalIsKept() throws Exception {
		Robolectric.buildService(ActiveModuleService.class).create();
		awaitAnswers(1);

		assertEquals("error", answers.get(0));
		assertEquals("error", ActiveModuleService.loadModules(context));
		// Request parameters reach the server as text, so the Long remote id 1001 arrives as
		// "1001".
		Map<String, Object> asked = server.received("queryActiveModules").get(0);
		assertEquals("1001", asked.get("ownerUserId"));
		assertEquals("PH0014410100001", asked.get("deviceSid"));
	}

	@Test
	public void serverOutOfServiceFallsBackToTheKeptAnswer() throws Exception {
		Robolectric.buildService(ActiveModuleService.class).create();
		awaitAnswers(1);
		// The server is switched off only after the first answer is kept, so the second query has
		// a stored refusal to fall back on.
		server.setAvailable(false);

		context.sendBroadcast(new Intent(context.getPackageName() + ".QUERY_MODULES"));
		ShadowLooper.idleMainLooper();
		awaitAnswers(2);

		assertEquals("error", answers.get(1));
		assertEquals(1, server.received("queryActiveModules").size());
	}

	@Test
	public void queryCommandReusesTheCachedAnswerForTheSameUser() throws Exception {
		Robolectric.buildService(ActiveModuleService.class).create();
		awaitAnswers(1);

		context.sendBroadcast(new Intent(context.getPackageName() + ".QUERY_MODULES_CMD"));
		ShadowLooper.idleMainLooper();
		awaitAnswers(2);

		assertEquals("error", answers.get(1));
		// The command path for the same owner produces an answer without a second request reaching
		// the server.
		assertEquals(1, server.received("queryActiveModules").size());
	}
}
