/*
 * Tests the reports the application sends on its own. An exception given to the default
 * uncaught-exception handler must reach the server as saveErrorReport, with the app version and
 * the owner's remote id. After AppStart.startApp, a sendHeartBeat carrying the version name must
 * arrive. setUp puts an owner with remote id 1001 into CheckDataHolder; tearDown calls
 * stopUpdateCheck on the application so its periodic work does not continue after the test.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * 程序自身的上报: 未捕获的异常作为错误报告发给服务器; 启动后每分钟一次心跳.
 */
@RunWith(AppTestRunner.class)
public class AppReportTest extends ServerTest {

	private PocketHealthApplication application;

	@Before
	public void setUp() throws Exception {
		application = (PocketHealthApplication) RuntimeEnvironment.getApplication();
		UserInfo owner = new UserInfo();
		owner.setRemoteUserId(1001L);
		CheckDataHolder.getInstance().setGuestUser(owner);
	}

	@After
	public void tearDown() {
		application.stopUpdateCheck();
	}

	@Test
	public void uncaughtExceptionIsReportedToTheServer() throws Exception {
		// The installed default handler is called directly on the test thread, so it is not a real
		// crash.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("测试用的异常"));

		// waitUntil polls the condition, because the report is sent asynchronously.
		assertTrue(AppStart.waitUntil(() -> !server.received("saveErrorReport").isEmpty()));
		Map<String, Object> got = server.received("saveErrorReport").get(0);
		assertTrue(((String) got.get("errorInfo")).contains("IllegalStateException: 测试用的异常"));
		assertEquals(application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName,
				got.get("apkVersion"));
		assertEquals("1001", got.get("ownerUserId"));
	}

	@Test
	public void heartBeatReachesTheServerAfterTheStart() throws Exception {
		AppStart.startApp();

		// 第一次心跳在启动一分钟后(前面的测试启动的程序也在发)
		for (int i = 0; i < 150 && server.received("sendHeartBeat").isEmpty(); i++) {
			// Polls for up to 150 × 500 ms, about 75 s, which is longer than the one-minute delay
			// before the first beat.
			Thread.sleep(500);
		}
		List<Map<String, Object>> got = server.received("sendHeartBeat");
		assertEquals(application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName,
				got.get(0).get("apkVersionName"));
	}
}
