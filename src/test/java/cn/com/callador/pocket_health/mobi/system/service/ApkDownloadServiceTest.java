/*
 * Tests the update path. UpdateChecker asks the server, which is prepared with publishApk or
 * publishPatch, and reports to a handler. ApkDownloadService.parseUpdateInfo turns message 50 into
 * an UpdateInfo. startApkDownload queues the service, which the test then builds and runs by hand,
 * and the service's result broadcasts are collected as short state names. The tests check the file
 * written under the holder's title path, the install intent, and that a bad checksum or a patch
 * that will not merge starts nothing. bsdiff builds a minimal patch from the installed package to
 * the test apk; context and server are inherited from UpdateTestBase.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.stubs.server.ServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.shadows.ShadowLooper;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 升级包: 服务器上的升级信息被读出, 安装包下载后按校验串检查, 通过才安装.
 */
@RunWith(AppTestRunner.class)
public class ApkDownloadServiceTest extends UpdateTestBase {

	/**
	 * Copies of the messages the update check delivers; checkForUpdate expects exactly one per
	 * call.
	 */
	private final List<Message> checks = new ArrayList<Message>();
	/**
	 * Result states in arrival order, such as "DownloadSuccess" or "PatchingSuccess".
	 */
	private final List<String> states = new ArrayList<String>();
	private final byte[] apk = new byte[5000];

	@Before
	public void setUp() throws Exception {
		// Fills the 5000-byte package with i * 7 cut down to a byte, so the content varies. For
		// example, i = 37 gives 259, which is stored as 3.
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) (i * 7);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(context.getPackageName() + ".apk.DownloadSuccess");
		filter.addAction(context.getPackageName() + ".apk.DownloadFailed");
		filter.addAction(context.getPackageName() + ".apk.PatchingSuccess");
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Keeps only the part after the last dot, so packageName + ".apk.DownloadFailed"
				// is recorded as "DownloadFailed".
				states.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	/** 升级检查; 有新版本时返回消息 50 的数据. */
	private Message checkForUpdate() {
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message, because the looper recycles the original
				// after handleMessage returns.
				checks.add(Message.obtain(msg));
			}
		};
		// run() is called on the test thread; idling the main looper then delivers the message the
		// checker posted.
		new UpdateChecker(context, handler).run();
		ShadowLooper.idleMainLooper();
		assertEquals(1, checks.size());
		return checks.get(0);
	}

	private void download(UpdateInfo info) throws InterruptedException {
		download(info, 1);
	}

	/** 下载并等到收到 count 个结果广播. */
	private void download(UpdateInfo info, int count) throws InterruptedException {
		// Under Robolectric, starting a service only records the intent, so the test takes it back
		// with getNextStartedService and runs the service itself.
		ApkDownloadService.startApkDownload(context, info);
		Intent started = shadowOf(context).getNextStartedService();
		Robolectric.buildService(ApkDownloadService.class, started).create().startCommand(0, 1);
		// Waits up to 400 × 25 ms, about 10 s, and stops early once count states have arrived or
		// any failure is seen, so a failed download does not wait for a second broadcast.
		for (int i = 0; i < 400 && states.size() < count && !states.contains("DownloadFailed"); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void offeredVersionIsDownloadedCheckedAndInstalled() throws Exception {
		// With 0 as the last argument the offer is not forced; forcedVersionIsMarkedForced passes
		// 22 and gets a forced offer.
		server.publishApk(23, "2.3", "修正了几处问题", apk, 0);

		Message offer = checkForUpdate();
		assertEquals(50, offer.what);
		UpdateInfo info = ApkDownloadService.parseUpdateInfo(offer);
		assertEquals(23, info.getVersionCode());
		assertEquals("2.3", info.getVersionName());
		assertEquals("修正了几处问题", info.getVersionRemark());
		assertFalse(info.isForceUpdate());
		assertEquals(5000, info.getFileSize());

		download(info);

		assertEquals("DownloadSuccess", states.get(0));
		// The download is saved as <title>/update/<versionCode>.apk, which here is 23.apk.
		File file = new File(CheckDataHolder.getInstance().getTitle() + "/update/23.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		Intent install = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file.getAbsolutePath(), install.getData().getPath());
	}

	@Test
	public void installerIsOpenedFromTheServiceAsANewTask() throws Exception {
		server.publishApk(23, "2.3", "修正了几处问题", apk, 0);

		download(ApkDownloadService.parseUpdateInfo(checkForUpdate()));

		// 在服务里打开安装界面：不在界面之中，须开新任务，否则系统拒绝打开
		Intent install = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void downloadThatFailsTheChecksumIsNotInstalled() throws Exception {
		server.publishApk(23, "2.3", "修正了几处问题", apk, 0);
		UpdateInfo info = ApkDownloadService.parseUpdateInfo(checkForUpdate());
		// 服务器上的文件与升级信息中的校验串不符
		byte[] damaged = apk.clone();
		damaged[100]++;
		server.putFile(ServerStandIn.APK_UPDATE_PATH + "/v23.apk", damaged);

		download(info);

		assertEquals("DownloadFailed", states.get(0));
		assertNull(shadowOf(context).getNextStartedActivity());
	}

	@Test
	public void patchForTheInstalledVersionIsMergedByNdk9AndInstalled() throws Exception {
		// The running package's own file is the old side of the patch, and the patch is published
		// under the running version name, so the check offers a .patch file.
		byte[] installed = Files.readAllBytes(new File(context.getPackageCodePath()).toPath());
		String current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		server.publishApk(23, "2.3", "修正了几处问题", apk, 0);
		server.publishPatch(23, current, bsdiff(installed, apk));
		UpdateInfo info = ApkDownloadService.parseUpdateInfo(checkForUpdate());
		assertTrue(info.getName().endsWith(".patch"));

		// Two states are awaited: one for the download and one for the merge.
		download(info, 2);

		assertEquals("[DownloadSuccess, PatchingSuccess]", states.toString());
		File merged = new File(CheckDataHolder.getInstance().getTitle() + "/update/new.apk");
		assertArrayEquals(apk, Files.readAllBytes(merged.toPath()));
		assertEquals(merged.getAbsolutePath(), shadowOf(context).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void patchThatDoesNotMergeIsMarkedSoTheNextCheckOffersTheWholeApk() throws Exception {
		String current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		server.publishApk(23, "2.3", "修正了几处问题", apk, 0);
		// The body has the patch magic but no valid blocks, so the merge fails after the download
		// succeeds.
		server.publishPatch(23, current, "BSDIFF40 不是补丁".getBytes("UTF-8"));

		download(ApkDownloadService.parseUpdateInfo(checkForUpdate()), 2);

		assertEquals("[DownloadSuccess, DownloadFailed]", states.toString());
		assertNull(shadowOf(context).getNextStartedActivity());
		// Cleared so that checkForUpdate's check for exactly one message holds on the second call.
		checks.clear();
		assertTrue(ApkDownloadService.parseUpdateInfo(checkForUpdate()).getName().endsWith("/v23.apk"));
	}

	/** 最简单的 BSDIFF40 补丁: 一个控制三元组, 与旧文件重叠的部分存差值, 其余存在 extra 中. */
	private static byte[] bsdiff(byte[] old, byte[] target) throws IOException {
		int x = Math.min(old.length, target.length);
		byte[] diff = new byte[x];
		for (int i = 0; i < x; i++) {
			// Each difference is the byte-wise subtraction wrapped modulo 256, which the merge
			// adds back onto the old byte.
			diff[i] = (byte) (target[i] - old[i]);
		}
		byte[] ctrl = new byte[24];
		offt(ctrl, 0, x);
		offt(ctrl, 8, target.length - x);
		byte[][] blocks = { bzip2(ctrl), bzip2(diff), bzip2(Arrays.copyOfRange(target, x, target.length)) };
		byte[] header = Arrays.copyOf("BSDIFF40".getBytes("US-ASCII"), 32);
		offt(header, 8, blocks[0].length);
		offt(header, 16, blocks[1].length);
		offt(header, 24, target.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header);
		for (byte[] block : blocks) {
			out.write(block);
		}
		return out.toByteArray();
	}

	/**
	 * Writes value as 8 little-endian bytes at at. For example, 5000 = 0x1388 is written as 0x88,
	 * 0x13 followed by six zeros. Every value written here is non-negative.
	 */
	private static void offt(byte[] buf, int at, long value) {
		for (int i = 0; i < 8; i++) {
			buf[at + i] = (byte) (value >>> (8 * i));
		}
	}

	private static byte[] bzip2(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out);
		bz.write(data);
		// close() writes the final compressed block and the stream trailer, so the array is read
		// only after it.
		bz.close();
		return out.toByteArray();
	}

	@Test
	public void forcedVersionIsMarkedForced() throws Exception {
		server.publishApk(23, "2.3", "必须升级", apk, 22);

		assertTrue(ApkDownloadService.parseUpdateInfo(checkForUpdate()).isForceUpdate());
	}

	@Test
	public void noOfferGives51() throws Exception {
		// With nothing published, the check answers with message 51 instead of 50.
		assertEquals(51, checkForUpdate().what);
	}
}
