/*
 * Checks the About System screen with a HealthDevice and a FirmwareDevice installed and a
 * ServerStandIn running, all set up before the test and switched off afterwards through
 * OtaUpdateTest.switchOff. The test publishes newer firmware, opens the screen through
 * AboutSystemTest.openAbout and waits for the device rows to fill. It then clicks the firmware row
 * and checks the dialog text.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.stubs.device.FirmwareDevice;
import cn.com.callador.pocket_health.stubs.device.HealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowFirmwareDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDeviceAdapter;
import cn.com.callador.pocket_health.stubs.server.ServerStandIn;

import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * 关于系统：连上设备后列表显示设备的电量、硬件和固件版本；点固件版本检查升级，服务器上有适用于该硬件的新固件时弹出新版本对话框。
 */
@Config(shadows = {ShadowHealthDeviceAdapter.class, ShadowFirmwareDevice.class})
@RunWith(AppTestRunner.class)
public class AboutDeviceTest {

	private ServerStandIn server;
	private HealthDevice device;
	private FirmwareDevice firmware;

	@Before
	public void setUp() throws Exception {
		server = ServerStandIn.start();
		device = HealthDevice.install();
		firmware = FirmwareDevice.install().hardware(3).firmware(400).battery(80);
	}

	@After
	public void tearDown() throws Exception {
		OtaUpdateTest.switchOff(device, firmware, server);
	}

	// Builds a fresh row view from the adapter on each call, so it reflects current data without
	// needing laid-out rows.
	static String rowValue(AboutSystemActivity about, int position) {
		ListView list = (ListView) about.findViewById(R.id.lstSystemInfo);
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.txtSystemInfoValue)).getText().toString();
	}

	@Test
	public void deviceVersionsShownAndNewerFirmwareOffered() throws Exception {
		// Version 450 targets hardware "2,3", which includes the device's hardware 3, and is newer
		// than the installed 400.
		server.publishFirmware("btn", "2,3", 450, "改进测量稳定性", new byte[2500], null);
		final AboutSystemActivity about = AboutSystemTest.openAbout();
		// The firmware number is read as days: 400 × 86400 = 34560000 seconds, turned into a date
		// by secondsToDate and shown as yyyyMMdd.
		final String firmwareDate = new SimpleDateFormat("yyyyMMdd").format(DatabaseHelper.secondsToDate(400L * 24 * 60 * 60));
		// Device info arrives asynchronously, so the test polls until row 2 shows the firmware
		// date; row 1 holds the hardware version.
		assertTrue(AppStart.waitUntil(() -> firmwareDate.equals(rowValue(about, 2))));
		assertEquals("3", rowValue(about, 1));

		// Row id 10 is the firmware row, which starts the update check.
		AboutSystemTest.clickRow(about, 10);
		assertTrue(AppStart.waitUntil(() -> about.currentDialog != null && about.currentDialog.isShowing()));
		String text = AboutSystemTest.dialogText(about.currentDialog);
		String newDate = new SimpleDateFormat("yyyyMMdd").format(DatabaseHelper.secondsToDate(450L * 24 * 60 * 60));
		// The dialog shows the new firmware's date, worked out the same way from 450 days.
		assertTrue(text, text.contains(newDate));
		assertTrue(text, text.contains("改进测量稳定性"));
	}
}
