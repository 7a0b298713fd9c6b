/*
 * Tests the offline upload queue: a DataSyncTask that cannot reach the ServerStandIn server leaves
 * a task file under files/tasks, and a later DATA_SYNC_TASK or DATA_SYNC_SUBMIT broadcast sends
 * the queued files once the server is available. Each outcome comes back as a
 * DATA_SYNC_SUBMIT_RESP broadcast whose extras the tests read (result, and in some cases taskCount
 * or uuid), and setUp's receiver collects these into responses. Sending runs off the main thread,
 * so awaitResponses alternates sleeping with idling the main looper until the expected number of
 * replies has arrived. Every test starts with the server unavailable and stops it afterwards.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.stubs.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 离线同步队列: 上传失败的任务存在 files/tasks 下, 收到 DATA_SYNC_TASK 时重新发送.
 */
@RunWith(AppTestRunner.class)
public class RemoteDataSyncServiceTest {

	private ServerStandIn server;
	private Context context;
	/**
	 * Replies accumulate across a whole test, so each wait passes the running total, and
	 * assertions pick replies by index: 0 for the first, 1 for the second.
	 */
	private final List<Intent> responses = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		// 先前测试里启动的 MainActivity 一秒后才请求同步(DataSyncDelayRunnable), 等它过去再监听
		Thread.sleep(1200);
		// 服务器先停着(维护中): 上传失败
		server = ServerStandIn.start();
		server.setAvailable(false);
		context = RuntimeEnvironment.getApplication();
		CheckDataHolder holder = CheckDataHolder.getInstance();
		// The tests build their request URLs from the same web_url resource that is stored here.
		holder.setSettings(new DatabaseHelper(context).loadAppConf(context));
		holder.setSubtitle(context.getString(R.string.web_url));
		Robolectric.buildService(RemoteDataSyncService.class).create();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				responses.add(intent);
			}
		}, new IntentFilter(context.getPackageName() + ".DATA_SYNC_SUBMIT_RESP"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private File[] tasks() {
		// listFiles() returns null when the directory does not exist, which counts here as zero
		// queued tasks.
		File[] files = new File(context.getFilesDir(), "tasks").listFiles();
		return files == null ? new File[0] : files;
	}

	/** 等同步线程结束并把广播交给接收者 */
	private void awaitResponses(int count) throws InterruptedException {
		// At most 200 rounds of 25 ms, about five seconds; the loop stops as soon as count replies
		// are in, and the assertion then fails on a shortfall or on extra replies that came in
		// together.
		for (int i = 0; i < 200 && responses.size() < count; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(count, responses.size());
	}

	private Map<String, Object> heartRateLog(String seconds) {
		// A mutable HashMap, so withUrl can add its entry; seconds is kept as a string and comes
		// back from the server as the string "35".
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerUserId", "1001");
		params.put("catalogCode", "heartRate");
		params.put("seconds", seconds);
		return params;
	}

	@Test
	public void failedUploadIsQueuedAndSentOnNextSyncTask() throws Exception {
		String url = context.getString(R.string.web_url) + "/apkInstallLog.action?method=saveHealthCheckLog";
		// 上传失败, 任务存入 files/tasks, 立即触发的一次重发也失败
		new DataSyncTask(context, heartRateLog("35"), url).run();
		ShadowLooper.idleMainLooper();
		// The failed upload and its immediate retry yield one reply between them, with result
		// "failed".
		awaitResponses(1);
		assertEquals("failed", responses.get(0).getStringExtra("result"));
		assertEquals(1, tasks().length);

		server.setAvailable(true);
		// DATA_SYNC_TASK resends every queued file; no filter is given.
		context.sendBroadcast(new Intent(context.getPackageName() + ".DATA_SYNC_TASK"));
		ShadowLooper.idleMainLooper();
		awaitResponses(2);

		assertEquals("success", responses.get(1).getStringExtra("result"));
		// taskCount is the number of files sent in this round: the one queued above.
		assertEquals(1, responses.get(1).getIntExtra("taskCount", -1));
		// A task file is deleted once it has been sent.
		assertEquals(0, tasks().length);
		List<Map<String, Object>> got = server.received("saveHealthCheckLog");
		assertEquals(1, got.size());
		assertEquals("35", got.get(0).get("seconds"));
		assertEquals("heartRate", got.get(0).get("catalogCode"));
	}

	@Test
	public void submitWithFilterSendsOnlyMatchingTasks() throws Exception {
		String base = context.getString(R.string.web_url);
		// saveTask stores the map in a task file with the given name ("a" or "b"), and the target
		// URL travels inside the map as _taskUrl; while the server is down, each save yields one
		// reply, two in all.
		RemoteDataSyncService.saveTask(context, withUrl(heartRateLog("10"),
				base + "/apkInstallLog.action?method=saveHealthCheckLog"), "a");
		RemoteDataSyncService.saveTask(context, withUrl(heartRateLog("20"),
				base + "/apkInstallLog.action?method=sendHeartBeat"), "b");
		ShadowLooper.idleMainLooper();
		awaitResponses(2);
		assertEquals(2, tasks().length);

		server.setAvailable(true);
		Intent submit = new Intent(context.getPackageName() + ".DATA_SYNC_SUBMIT");
		// The filter is matched against the task URL, so "method=sendHeartBeat" picks task b only.
		submit.putExtra("filter", "method=sendHeartBeat");
		context.sendBroadcast(submit);
		ShadowLooper.idleMainLooper();
		awaitResponses(3);

		assertEquals("success", responses.get(2).getStringExtra("result"));
		// 先前测试启动的程序的心跳(HeartBeatTask)也会到达, 只数队列里的这一条
		assertEquals(1, server.received("sendHeartBeat").stream().filter(r -> "20".equals(r.get("seconds"))).count());
		assertEquals(0, server.received("saveHealthCheckLog").size());
		// Task a did not match, so it stays queued under its own file name.
		assertEquals(1, tasks().length);
		assertTrue(tasks()[0].getName().equals("a"));
	}

	@Test
	public void unreadableTaskFileIsDroppedAndTheOthersStillSucceed() throws Exception {
		String url = context.getString(R.string.web_url) + "/apkInstallLog.action?method=saveHealthCheckLog";
		new DataSyncTask(context, heartRateLog("45"), url).run();
		ShadowLooper.idleMainLooper();
		awaitResponses(1);
		// 写了一半就断电的任务文件
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "tasks/broken"));
		// Three bytes that do not form a readable task; the directory already exists because of
		// the failed upload just above.
		out.write(new byte[] { 1, 2, 3 });
		out.close();

		server.setAvailable(true);
		context.sendBroadcast(new Intent(context.getPackageName() + ".DATA_SYNC_TASK"));
		ShadowLooper.idleMainLooper();
		awaitResponses(2);

		assertEquals("success", responses.get(1).getStringExtra("result"));
		// The unreadable file is removed as well, and the good task is still sent exactly once.
		assertEquals(0, tasks().length);
		assertEquals(1, server.received("saveHealthCheckLog").size());
	}

	@Test
	public void submitReplyCarriesTheRequestersUuid() throws Exception {
		// 请求方凭uuid认出给自己的回答
		server.setAvailable(true);
		// Nothing has been queued in this test, yet the reply reports success and echoes the uuid
		// given here.
		Intent submit = new Intent(context.getPackageName() + ".DATA_SYNC_SUBMIT");
		submit.putExtra("uuid", "bp-init-1");
		submit.putExtra("filter", "method=saveBPRecord");
		context.sendBroadcast(submit);
		ShadowLooper.idleMainLooper();
		awaitResponses(1);

		assertEquals("success", responses.get(0).getStringExtra("result"));
		assertEquals("bp-init-1", responses.get(0).getStringExtra("uuid"));
	}

	private Map<String, Object> withUrl(Map<String, Object> params, String url) {
		// Adds to the map it is given and returns that same map, so no copy is made.
		params.put("_taskUrl", url);
		return params;
	}
}
