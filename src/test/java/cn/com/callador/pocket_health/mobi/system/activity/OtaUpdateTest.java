/*
 * Runs the firmware upgrade end to end with the HealthDevice and FirmwareDevice objects and their
 * shadows, using a server started in setUp and stopped in tearDown. The test publishes a 2500-byte
 * image and opens OTAHelpActivity with its size and byte-sum checksum. It waits for
 * OTAEnterActivity to finish with the firmware side in OTA mode, feeds RESULT_OK back to the help
 * page, confirms, and waits until the firmware side holds the image. It also checks the success
 * dialog, the 100.0% progress text and the new version date on the about page.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.bluetooth.BluetoothCommThread;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.stubs.device.FirmwareDevice;
import cn.com.callador.pocket_health.stubs.device.HealthDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowFirmwareDevice;
import cn.com.callador.pocket_health.stubs.device.ShadowHealthDeviceAdapter;
import cn.com.callador.pocket_health.stubs.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;

/**
 * 固件升级：说明页 -> 发送进入升级状态的命令（设备应答 "OK" 0x04）-> 重新打开设备 -> 升级页读取版本、
 * 从服务器下载固件、按包发送，显示进度和成功；设备收到的固件与服务器上的相同。
 */
@Config(shadows = {ShadowHealthDeviceAdapter.class, ShadowFirmwareDevice.class})
@RunWith(AppTestRunner.class)
public class OtaUpdateTest {

	// Created fresh for each test in setUp and released in tearDown through switchOff.
	private ServerStandIn server;
	private HealthDevice device;
	private FirmwareDevice firmware;

	@Before
	public void setUp() throws Exception {
		server = ServerStandIn.start();
		device = HealthDevice.install();
		// Hardware 3 and firmware 400 match the "3,400" argument that publishFirmware receives
		// below.
		firmware = FirmwareDevice.install().hardware(3).firmware(400);
	}

	@After
	public void tearDown() throws Exception {
		switchOff(device, firmware, server);
	}

	/** 关掉设备：程序读到连接结束；最后停掉服务器。 */
	static void switchOff(HealthDevice device, FirmwareDevice firmware, ServerStandIn server) throws Exception {
		try {
			device.stop();
			firmware.stop();
			// 通信线程结束时先把实例置空再换新的
			AppStart.waitUntil(() -> {
				BluetoothCommThread comm = BluetoothCommThread.getInstance();
				return comm != null && !comm.getRunning();
			});
		} finally {
			// The stop is in finally, so the server stops even if stopping the devices or the wait
			// throws.
			server.stop();
		}
	}

	@Test
	public void firmwareIsSentAndDeviceHoldsIt() throws Exception {
		byte[] bin = new byte[2500];
		for (int i = 0; i < bin.length; i++) {
			bin[i] = (byte) (i * 31 + 7);
		}
		// OTAActivity 从设备的版本应答里取硬件类型和当前版本（两个前缀为空，都取到最后一项 400）
		server.publishFirmware("btn", "3,400", 450, "改进测量稳定性", bin, null);
		MainActivity main = (MainActivity) AppStart.startApp();

		// 关于系统确认升级后打开的说明页（参数同 OtaUpdateConfirmListener）
		Intent intent = new Intent(main, OTAHelpActivity.class);
		intent.putExtra("binUrl", "http://127.0.0.1:18765/ph/update/ota/btn_450.bin");
		intent.putExtra("fileSize", bin.length);
		int validNum = 0;
		for (byte b : bin) {
			// validNum is the running sum of the signed bytes modulo 256. Because Java's % keeps
			// the sign of the dividend, the result can be negative. The first two bytes, 7 and 38,
			// give 45.
			validNum = (validNum + b) % 256;
		}
		intent.putExtra("validNum", validNum);
		// With an empty password no password dialog is expected, so the begin press leads straight
		// to the next page.
		intent.putExtra("password", "");
		final OTAHelpActivity help = Robolectric.buildActivity(OTAHelpActivity.class, intent).setup().get();
		AppStart.press(help, R.id.btnHelpBegin);

		// 进入升级状态
		final Activity enter = AppStart.next(help);
		assertEquals(OTAEnterActivity.class, enter.getClass());
		// OTAEnterActivity finishes on its own, after which the firmware side must report OTA
		// mode.
		assertTrue(AppStart.waitUntil(() -> enter.isFinishing()));
		assertTrue(firmware.isOtaMode());
		// Robolectric does not pass results back by itself, so RESULT_OK is handed to the help
		// page as the enter page's result, which must open the dialog used next.
		Shadows.shadowOf(help).receiveResult(new Intent(help, OTAEnterActivity.class), Activity.RESULT_OK, null);
		assertTrue(help.currentDialog.isShowing());
		// 重新打开设备后确定
		AppStart.button(help.currentDialog, help.getString(R.string.btn_ok)).performClick();
		final OTAActivity ota = (OTAActivity) AppStart.next(help);
		assertNotNull(ota);

		assertTrue(AppStart.waitUntil(() -> firmware.getInstalled() != null));
		assertArrayEquals(bin, firmware.getInstalled());
		assertTrue(AppStart.waitUntil(() -> ota.currentDialog != null && ota.currentDialog.isShowing()));
		assertTrue(AboutSystemTest.dialogText(ota.currentDialog).contains(ota.getString(R.string.msg_ota_success)));
		// Progress is shown with one decimal place and must end at 100.0%.
		assertEquals("100.0%", ((TextView) ota.findViewById(R.id.txtOTAPercent)).getText().toString());
		// 设备换上新固件：关于系统显示它的版本
		final AboutSystemActivity about = AboutSystemTest.openAbout();
		// Version 450 is shown on the about page as a date: 450 days in seconds, converted by
		// secondsToDate and formatted as yyyyMMdd.
		final String newDate = new SimpleDateFormat("yyyyMMdd").format(DatabaseHelper.secondsToDate(450L * 24 * 60 * 60));
		assertTrue(AppStart.waitUntil(() -> newDate.equals(AboutDeviceTest.rowValue(about, 2))));
	}
}
