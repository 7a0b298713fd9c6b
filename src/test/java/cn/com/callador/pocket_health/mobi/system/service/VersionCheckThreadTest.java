/*
 * Tests VersionCheckThread against firmware published on the ServerTest server: check() runs the
 * thread on the calling thread, and the thread posts its answer as a Message to a main-looper
 * Handler, which keeps a copy. The expected what codes are 31 with download details for a newer
 * version on listed hardware, 32 for an equal version or unlisted hardware, and 33 when nothing is
 * published.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备固件升级检查: 服务器列出的固件按硬件类型和版本号比较.
 */
@RunWith(AppTestRunner.class)
public class VersionCheckThreadTest extends ServerTest {

	private Context context;
	private final List<Message> results = new ArrayList<Message>();
	private final byte[] firmware = new byte[3000];

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		for (int i = 0; i < firmware.length; i++) {
			// Fills the array with 0..250 repeating, so the firmware is not uniform; byte 251
			// wraps back to 0.
			firmware[i] = (byte) (i % 251);
		}
	}

	/** 硬件类型 btnType、当前版本 current 的设备问一次 */
	private Message check(int btnType, int current) {
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The Looper recycles a Message after handleMessage returns, so a copy is stored.
				results.add(Message.obtain(msg));
			}
		};
		new VersionCheckThread(context, btnType, current, handler).run();
		ShadowLooper.idleMainLooper();
		// remove(0) throws IndexOutOfBoundsException if no message was posted.
		return results.remove(0);
	}

	@Test
	public void newerFirmwareForTheDevicesHardwareIsOffered() throws Exception {
		// Hardware list "3,5": btnType 5 matches, 4 does not.
		server.publishFirmware("a", "3,5", 1500, "改进了测量", firmware, null);

		Message msg = check(5, 1400);

		assertEquals(31, msg.what);
		assertEquals(1500, msg.getData().getInt("version"));
		// url is the name, an underscore, the version and ".bin": "a" with 1500 gives
		// "a_1500.bin".
		assertEquals("a_1500.bin", msg.getData().getString("url"));
		assertEquals(3000, msg.getData().getInt("file_size"));
		int sum = 0;
		for (byte b : firmware) {
			// Java bytes are signed, so values 128..250 add as −128..−6, and Java's % keeps the
			// sign, so the running sum can go negative; the service must report the same figure.
			sum = (sum + b) % 256;
		}
		assertEquals(sum, msg.getData().getInt("valid_num"));
		// Firmware published with a null password is reported as an empty string.
		assertEquals("", msg.getData().getString("password"));
	}

	@Test
	public void sameVersionOrOtherHardwareIsNotOffered() throws Exception {
		server.publishFirmware("a", "3,5", 1500, "改进了测量", firmware, null);

		// An equal version (1500 against 1500) is not offered, and neither is hardware 4, which is
		// not in "3,5".
		assertEquals(32, check(5, 1500).what);
		assertEquals(32, check(4, 1000).what);
	}

	@Test
	public void missingUpdateListGives33() throws Exception {
		assertEquals(33, check(5, 1000).what);
	}
}
