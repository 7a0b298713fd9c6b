/*
 * Drives the ECG check end to end: help page, user selection, test screen, then the report that
 * opens automatically. Data comes either from the installed HealthDevice or from
 * sendMissedBeatWaveSecond, which posts synthetic message-991 packets straight to the test
 * screen's handler. idleWithWaveUntil is the one wait loop. It sends another second of wave while
 * missedBeatWave is set, drains the main looper and polls a condition. The fields screen, sent and
 * missedBeatWave are shared by these helpers, so screen must be assigned before waiting. Results
 * are checked in CheckDataHolder's report, the report list rows and the statistics that
 * DatabaseHelper reads back.
 */
package cn.com.callador.pocket_health.mobi.ecg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.stubs.device.HealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDeviceAdapter;
import cn.com.callador.pocket_health.stubs.server.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 心电测试：帮助 → 选择测试人 → 测量（设备替身发出有漏搏的波形）→ 20 个窗口后自动打开报告；
 * 报告列出五项计数，记录存入数据库，可删除。
 */
@Config(shadows = {ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class})
@RunWith(AppTestRunner.class)
public class ECGTestTest extends DeviceCheckFixture {

	public ECGTestTest() {
		super("李明", 1975, 1);
	}

	/** 有漏搏的波形：每 4 拍少 1 拍（心电无 R 波、脉搏无波峰），72 次/分，125 点/秒 */
	private ECGTestActivity screen;
	// Running sample count across calls. It sets the wave's phase, so each new second continues
	// where the last one stopped. It also caps sending at 125 × 40 = 5000 samples, which is 40
	// seconds.
	private int sent;
	// When false, idleWithWaveUntil only drains the looper, and the data comes from the installed
	// device.
	private boolean missedBeatWave;

	/** 按设备 29 号数据包到达测试页的形式（消息 991：脉搏、心电各 2 字节）送出 1 秒的波形 */
	private void sendMissedBeatWaveSecond() {
		// 125 × 60 / 72 ≈ 104.17 samples per beat. The lag is 0.25 s expressed in beats: 31.25 /
		// 104.17 ≈ 0.3.
		double period = 125.0 * 60.0 / 72;
		double lag = 0.25 * 125.0 / period;
		for (int k = 0; k < 125; k++, sent++) {
			// 每 4 拍的第 4 拍没有 R 波，它之后的脉搏波峰也没有
			boolean rMissed = ((int) (sent / period)) % 4 == 3;
			// Rounds the lagged phase to the nearest whole number, so the crest centred where sent
			// / period − lag = 3 (about sample 344) belongs to beat 3 and is dropped with it.
			boolean crestMissed = ((int) Math.floor(sent / period - lag + 0.5)) % 4 == 3;
			// Raised cosine from 0 to 1 that peaks whenever the lagged phase is a whole number.
			double crest = crestMissed ? 0 : 0.5 * (1 + Math.cos(2 * Math.PI * (sent / period - lag)));
			// Pulse therefore stays between 19740 and 20260.
			int pulse = (int) Math.round(19740 + 520 * crest);
			// The baseline is 2000. The R spike rises to 3500 for the first samples of each beat
			// that is not missed.
			int ecg = 2000 + (!rMissed && sent % period < 3 ? 1500 : 0);
			android.os.Message msg = android.os.Message.obtain();
			msg.what = 991;
			Bundle data = new Bundle();
			// Each value is packed high byte first, pulse then ECG, giving the 4 bytes declared in
			// len.
			data.putByteArray("bytes", new byte[] {(byte) (pulse >> 8), (byte) pulse, (byte) (ecg >> 8), (byte) ecg});
			data.putInt("len", 4);
			msg.setData(data);
			// Queued only. The screen handles these messages when idleWithWaveUntil drains the
			// main looper.
			screen.handler.sendMessage(msg);
		}
	}

	/** 等待时照常处理主线程消息；要求有漏搏波形时每次先送出 1 秒 */
	private void idleWithWaveUntil(Callable<Boolean> done, long millis) throws Exception {
		// Wall-clock deadline. On expiry the loop falls through to fail.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// screen is null until a test screen exists, and sending stops after 40 seconds of
			// samples.
			if (missedBeatWave && screen != null && sent < 125 * 40)
				sendMissedBeatWaveSecond();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(20);
		}
		// The failure message shows progress text, heart-rate text and samples sent, to show how
		// far the test got.
		fail("timed out " + (screen == null ? "" : ((TextView) screen.findViewById(R.id.txtBPProgress)).getText() + " " + ((TextView) screen.findViewById(R.id.txtHeartRate)).getText() + " sent " + sent));
	}

	private Map savedStatistics() {
		DatabaseHelper db = new DatabaseHelper(app);
		// Statistics for the fixture's user over the last hour. The tests read the test_count and
		// leak_count keys.
		Map stats = db.loadEcgStatistics(userId, new Date(System.currentTimeMillis() - 3600000L), new Date());
		db.close();
		return stats;
	}

	/** 帮助页 → 选择测试人 → 测试页，测到报告自动打开 */
	private ECGReportActivity runTestToReport() throws Exception {
		// Passes through help and user selection to reach the test screen.
		final ECGTestActivity test = DeviceCheckFixture.openCheck(app, ECGHelpActivity.class, ECGSelectUserActivity.class, ECGTestActivity.class);
		screen = test;
		DeviceCheckFixture.showSurface(test.findViewById(R.id.chartECG));
		idleWithWaveUntil(new Callable<Boolean>() {
			public Boolean call() {
				return test.findViewById(R.id.btnViewReport).getVisibility() == View.VISIBLE;
			}
		}, 120000);
		// Drops everything up to the full-width colon, leaving only the percentage.
		assertEquals("100%", ((TextView) test.findViewById(R.id.txtBPProgress)).getText().toString().replaceAll(".*：", ""));
		// 自动显示报告（默认开启）
		Intent report = shadowOf(test).getNextStartedActivity();
		assertEquals(ECGReportActivity.class.getName(), report.getComponent().getClassName());
		// 离开测试页时保存记录
		idleWithWaveUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((Long) savedStatistics().get("test_count")) == 1L;
			}
		}, 10000);
		// Builds the report from the intent the test screen started, so it sees the same extras.
		return Robolectric.buildActivity(ECGReportActivity.class, report).setup().get();
	}

	private static int count(ListAdapter rows, int row) {
		// Each report row is a Map whose "count" value is parsed as an int. The tests read row 0
		// as leaks and row 1 as stops.
		return Integer.parseInt(((Map) rows.getItem(row)).get("count").toString());
	}

	@Test
	public void missedBeatsAreCountedShownAndSaved() throws Exception {
		// Set before runTestToReport so that its first wait already feeds the wave.
		missedBeatWave = true;
		ECGReportActivity report = runTestToReport();

		EcgRecord ecg = CheckDataHolder.getInstance().getReport().getEcgRecord();
		assertTrue(ecg.getLeakCount() > 0);
		ListAdapter rows = ((ListView) report.findViewById(R.id.lstEcgReport)).getAdapter();
		assertEquals(report.getString(R.string.lbl_ecg_leak_count), ((Map) rows.getItem(0)).get("name"));
		assertEquals(ecg.getLeakCount(), count(rows, 0));
		assertEquals(ecg.getStopCount(), count(rows, 1));
		Map saved = savedStatistics();
		// Saved counts come back as Long, so the leak count is widened to compare.
		assertEquals((long) ecg.getLeakCount(), saved.get("leak_count"));
		// 有异常时云端报告按钮变为警示色
		assertEquals(report.getResources().getColor(R.color.btn_clouds_report_text_error),
				((TextView) report.findViewById(R.id.btnECGCloudsReport)).getCurrentTextColor());
	}

	@Test
	public void regularBeatsGiveAGoodReportThatCanBeDeleted() throws Exception {
		// Regular 72 beats per minute for 32 seconds, so all five report rows must be zero.
		device = HealthDevice.install().heartRate(72).seconds(32);
		ECGReportActivity report = runTestToReport();

		ListAdapter rows = ((ListView) report.findViewById(R.id.lstEcgReport)).getAdapter();
		for (int i = 0; i < 5; i++)
			assertEquals(0, count(rows, i));
		assertEquals(report.getResources().getColor(R.color.btn_clouds_report_text_normal),
				((TextView) report.findViewById(R.id.btnECGCloudsReport)).getCurrentTextColor());

		// 菜单“删除报告” → 确定
		shadowOf(report).clickMenuItem(R.id.menu_ecg_report_delete);
		AppStart.clickButton(report.currentDialog, report.getString(R.string.btn_ok));
		// Lets the confirmed delete run before statistics are read again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0L, savedStatistics().get("test_count"));
	}

	@Test
	public void aTestLeftBeforeItsReportLogsNoEcg() throws Exception {
		// Started before the device so the log upload is captured. finally stops it even when an
		// assertion fails.
		ServerStandIn server = ServerStandIn.start();
		try {
			// Only 6 seconds of data, too little for a report.
			device = HealthDevice.install().heartRate(72).seconds(6);
			final ECGTestActivity test = DeviceCheckFixture.openCheck(app, ECGHelpActivity.class, ECGSelectUserActivity.class, ECGTestActivity.class);
			screen = test;
			DeviceCheckFixture.showSurface(test.findViewById(R.id.chartECG));
			// 连上设备，测了两秒
			idleWithWaveUntil(new Callable<Boolean>() {
				public Boolean call() {
					return test.findViewById(R.id.vw_main).isShown();
				}
			}, 30000);
			// Records the deadline once so the condition below just waits about 2 seconds while
			// still idling.
			final long measured = System.currentTimeMillis() + 2000;
			idleWithWaveUntil(new Callable<Boolean>() {
				public Boolean call() {
					return System.currentTimeMillis() > measured;
				}
			}, 5000);
			assertEquals(View.GONE, test.findViewById(R.id.btnViewReport).getVisibility());
			// 没等到报告就按返回键离开：检测日志里没有心电
			test.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Leaving through the back key must upload one saveHealthCheckLog. Its ecgCount of "0"
			// shows the unfinished test was not counted.
			AppStart.await(() -> server.received("saveHealthCheckLog").size() > 0);
			Map log = server.received("saveHealthCheckLog").get(0);
			assertEquals("ecg", log.get("catalogCode"));
			assertEquals("0", log.get("ecgCount").toString());
		} finally {
			server.stop();
		}
	}
}
