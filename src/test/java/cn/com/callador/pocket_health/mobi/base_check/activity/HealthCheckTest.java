/*
 * Tests the basic health check for one registered user, starting at the select screen. A
 * HealthDevice with set readings is measured until the progress bar is full. The test then checks
 * the screen values, the saved record and the report texts, and which report actions broadcast the
 * stop-music intent. Other tests check that a low SpO2 is saved and not summarised as 正常, and that
 * a device whose sid is not allowed is refused with an alert and no measurement. A last test
 * checks that BluetoothReceiver forwards only bond-state changes to its handler.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import static cn.com.callador.pocket_health.mobi.base_check.activity.DeviceCheckFixture.idleUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.base_check.widget.HealthChartView;
import cn.com.callador.pocket_health.mobi.bluetooth.BluetoothReceiver;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.stubs.device.HealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDeviceAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * 健康检测：选择检测人 → 连接设备测量血氧、心率、体温 → 查看报告（数据来自设备替身）
 */
@Config(shadows = {ShadowHealthDeviceAdapter.class, ShadowHealthDevice.class})
@RunWith(AppTestRunner.class)
public class HealthCheckTest extends DeviceCheckFixture {

	public HealthCheckTest() {
		super("王芳", 1980, 0);
	}

	/** From the select screen to the monitor with the chosen user. */
	private BaseCheckMonitor selectUserAndStartCheck() {
		// Unlike DeviceCheckFixture.openCheck, this starts at the select screen and skips the help
		// pages; the empty Bundle gives it non-null extras.
		Intent intent = new Intent(app, BaseCheckSelectUser.class);
		intent.putExtras(new Bundle());
		BaseCheckSelectUser select = Robolectric.buildActivity(BaseCheckSelectUser.class, intent).setup().get();
		ListView users = (ListView) select.findViewById(R.id.lstUser);
		// Item 0 is the first listed user, and the click must start BaseCheckMonitor.
		shadowOf(users).performItemClick(0);
		Intent next = shadowOf(select).getNextStartedActivity();
		assertEquals(BaseCheckMonitor.class.getName(), next.getComponent().getClassName());

		BaseCheckMonitor monitor = Robolectric.buildActivity(BaseCheckMonitor.class, next).setup().get();
		// 波形区显示出来时系统建好它的绘图面
		HealthChartView chart = (HealthChartView) monitor.findViewById(R.id.chartView);
		DeviceCheckFixture.showSurface(chart.getWaveFormView());
		return monitor;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until the progress bar is full (readings steady) and the report button shows. */
	private static void measure(BaseCheckMonitor monitor) throws Exception {
		final View btnReport = monitor.findViewById(R.id.btnViewReport);
		final cn.com.callador.pocket_health.mobi.widget.ProgressBar progress =
				(cn.com.callador.pocket_health.mobi.widget.ProgressBar) monitor.findViewById(R.id.prog_bp_test);
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// Waits up to 60 s for both a full progress bar and a visible report button.
				return progress.getProgress() >= 100 && btnReport.getVisibility() == View.VISIBLE;
			}
		}, 60000);
	}

	private BaseCheckReport openReport(BaseCheckMonitor monitor) {
		// The click is expected to start BaseCheckReport at once, and the looper is drained after
		// setup so posted work on the report runs before its texts are read.
		monitor.findViewById(R.id.btnViewReport).performClick();
		Intent next = shadowOf(monitor).getNextStartedActivity();
		assertEquals(BaseCheckReport.class.getName(), next.getComponent().getClassName());
		BaseCheckReport report = Robolectric.buildActivity(BaseCheckReport.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return report;
	}

	@Test
	public void healthCheckMeasuresShowsSavesAndReports() throws Exception {
		device = HealthDevice.install().heartRate(75).spo2(97).bodyTemperature(36.6f).ambient(24f);

		BaseCheckMonitor monitor = selectUserAndStartCheck();
		measure(monitor);

		// The monitor must show the configured 97, 75 and 36.6 as exact text.
		assertEquals("97", text(monitor, R.id.txtOxygenValue));
		assertEquals("75", text(monitor, R.id.txtHeartRateValue));
		assertEquals("36.6", text(monitor, R.id.txtTemperatureValue));
		BaseCheckReport report = openReport(monitor);

		List<Measurement> saved = savedChecks();
		assertEquals(1, saved.size());
		assertEquals(97, saved.get(0).getOxygen());
		assertEquals(75, saved.get(0).getHeartRate());
		assertEquals(36.6f, saved.get(0).getBodyTemperature(), 0.05f);
		// One record for today with health level 0 is expected for these readings, and the report
		// summary is expected to be 正常.
		assertEquals(0, saved.get(0).getHealthLevel());

		assertTrue(text(report, R.id.txtOxygen).startsWith("97"));
		assertTrue(text(report, R.id.txtHeartRate).startsWith("75"));
		assertEquals("正常", text(report, R.id.txtSummary));

		// 换到"血氧"页先停下正在读的语音，回到总结页不停；离开报告时停下
		int stops = stopMusicCount();
		// Sent intents accumulate, so only the difference from stops matters: tab 1 adds one,
		// going back to tab 0 adds none, and btnHome adds one more.
		report.tabPage.getChildAt(1).performClick();
		assertEquals(stops + 1, stopMusicCount());
		report.tabPage.getChildAt(0).performClick();
		assertEquals(stops + 1, stopMusicCount());
		report.findViewById(R.id.btnHome).performClick();
		assertEquals(stops + 2, stopMusicCount());
	}

	private int stopMusicCount() {
		// Counts every broadcast so far whose action is the package name followed by .StopMusic.
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ((app.getPackageName() + ".StopMusic").equals(i.getAction())) n++;
		return n;
	}

	@Test
	public void lowSpo2IsReportedAsAbnormal() throws Exception {
		// No temperature is set here, and only the oxygen value 88 is asserted on screen.
		device = HealthDevice.install().heartRate(72).spo2(88);

		BaseCheckMonitor monitor = selectUserAndStartCheck();
		measure(monitor);

		assertEquals("88", text(monitor, R.id.txtOxygenValue));
		BaseCheckReport report = openReport(monitor);
		// saved() gives the health level when exactly one record exists and -1 otherwise, so a
		// result above 0 means one record with a non-zero level.
		assertTrue(saved(savedChecks()) > 0);
		assertFalse("正常".equals(text(report, R.id.txtSummary)));
	}

	/** Texts of the dialog on screen. */
	private static String dialogText() {
		// The most recent dialog must exist and be showing, or the assertion fails before any text
		// is read.
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		StringBuilder sb = new StringBuilder();
		// Texts from the whole dialog window are joined one per line in depth-first order, so
		// callers match them with contains.
		collectTexts(dialog.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collectTexts(View v, StringBuilder sb) {
		// A TextView's own text is taken first; if the view is also a ViewGroup, its children's
		// texts follow.
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collectTexts(((android.view.ViewGroup) v).getChildAt(i), sb);
	}

	private void checkIsRefused(final BaseCheckMonitor monitor, String alertPart) throws Exception {
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// monitor.active going false, read directly from the same-package activity, marks
				// the refusal; the alert text and the stopped packet channel are checked next.
				return !monitor.active;
			}
		}, 20000);
		assertTrue(dialogText().contains(alertPart));
		assertFalse(monitor.packetChannel.getRunning());
		// 设备继续发送也不再测量
		long end = System.currentTimeMillis() + 3000;
		// For 3 s more the looper keeps draining while the device still sends, and both values
		// must still read 0.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("0", text(monitor, R.id.txtOxygenValue));
		assertEquals("0", text(monitor, R.id.txtHeartRateValue));
	}

	@Test
	public void deviceWhoseSidNamesAnotherProvinceIsRefused() throws Exception {
		// 设备编号中的省份(23)不在本版允许的省份内
		device = HealthDevice.install().sid("PH00023101A001").heartRate(75).spo2(97);
		// Only the sid differs from a normal run; the alert is matched by 本设备只供, and nothing is
		// saved.
		checkIsRefused(selectUserAndStartCheck(), "本设备只供");
		assertEquals(0, savedChecks().size());
	}

	private static int saved(List<Measurement> list) {
		// Zero or several records both give -1.
		return list.size() == 1 ? list.get(0).getHealthLevel() : -1;
	}

	@Test
	public void aReceiverForBondStatesReportsTheBondStateOnly() {
		final List<Message> got = new ArrayList<Message>();
		BluetoothReceiver receiver = new BluetoothReceiver();
		// 404 is only the message type the receiver is told to use, and it comes back as what.
		receiver.setMessageType(404);
		receiver.setHandler(new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// The copy is needed because the looper recycles a Message once its handler
				// returns.
				Message copy = Message.obtain();
				copy.copyFrom(msg);
				got.add(copy);
				return true;
			}
		}));
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Registered for both actions, so the test shows that a state change is ignored while a
		// bond change is forwarded.
		app.registerReceiver(receiver, filter);
		try {
			// 蓝牙打开不是配对状态的变化；随后设备配对完成
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
					.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
					.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
			// Draining the main looper delivers both broadcasts to the receiver and its messages
			// to the handler.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Unregistered in finally, so a failure does not leave the receiver on the shared
			// application.
			app.unregisterReceiver(receiver);
		}
		// Exactly one message, from the bond change, carrying BOND_BONDED under the key state.
		assertEquals(1, got.size());
		assertEquals(404, got.get(0).what);
		assertEquals(BluetoothDevice.BOND_BONDED, got.get(0).getData().getInt("state"));
	}
}
