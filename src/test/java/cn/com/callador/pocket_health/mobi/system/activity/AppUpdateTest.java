/*
 * Drives the app upgrade flow under Robolectric. The test publishes build 23 ("2.3") on the
 * server, starts MainActivity and expects a dialog whose text begins with the filled-in
 * msg_new_version_found template, then clicks the yes button. Next it takes started services off
 * the queue until it reaches ApkDownloadService, runs that service by hand and waits for an
 * ACTION_VIEW activity. It passes when the file under the CheckDataHolder title directory holds
 * exactly the published bytes and is handed over as a package archive.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.ApkDownloadService;
import cn.com.callador.pocket_health.mobi.system.service.UpdateTestBase;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * 软件升级: 主界面发现服务器上的新版本, 询问后下载安装包, 按校验串检查后交给安装.
 */
@RunWith(AppTestRunner.class)
public class AppUpdateTest extends UpdateTestBase {

	/**
	 * Package contents that are published, downloaded and then compared byte for byte; setUp fills
	 * all 30000 bytes before each test.
	 */
	private final byte[] apk = new byte[30000];

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < apk.length; i++) {
			// (i * 31 + 7) cut to a byte makes the content depend on position: index 0 gives 7 and
			// index 1 gives 38. A shifted or shortened download would therefore not compare equal.
			apk[i] = (byte) (i * 31 + 7);
		}
	}

	@Test
	public void newerVersionIsOfferedDownloadedCheckedAndInstalled() throws Exception {
		server.publishApk(23, "2.3", "修正了几处问题", apk, 0);

		final MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class))
				.setup().get();
		AppStart.await(() -> main.currentDialog != null && main.currentDialog.isShowing());
		List<TextView> views = AboutSystemTest.textViews(main.currentDialog);
		String offer = context.getString(R.string.msg_new_version_found).replace("${VERSION_NAME}", "2.3")
				.replace("${VERSION_REMARK}", "修正了几处问题");
		boolean shown = false;
		for (TextView v : views) {
			// The template is rendered through Html.fromHtml and trimmed, so it is compared as
			// display text rather than markup; startsWith allows more text after the offer, and |=
			// keeps the flag once any view has matched.
			shown |= v.getText().toString().startsWith(android.text.Html.fromHtml(offer).toString().trim());
		}
		assertTrue("offer shown", shown);
		for (TextView v : views) {
			if (v instanceof Button && v.getText().toString().equals(context.getString(R.string.btn_yes))) {
				v.performClick();
			}
		}

		// 主界面启动时也开了其它服务, 取升级下载服务的那个
		Intent download = shadowOf(context).getNextStartedService();
		// Each call removes one intent from the queue, so services started at launch before the
		// download service are consumed and dropped.
		while (download != null && !ApkDownloadService.class.getName().equals(download.getComponent().getClassName())) {
			download = shadowOf(context).getNextStartedService();
		}
		assertEquals(ApkDownloadService.class.getName(), download.getComponent().getClassName());
		// Robolectric does not run started services by itself, so the service is built from the
		// intent and given a single start command with startId 1.
		Robolectric.buildService(ApkDownloadService.class, download).create().startCommand(0, 1);
		// The expected path is the title directory plus update/<version code>.apk, and 23 is the
		// code given to publishApk.
		final File file = new File(CheckDataHolder.getInstance().getTitle() + "/update/23.apk");
		// The wait uses peek so the install intent stays queued for getNextStartedActivity below.
		AppStart.await(() -> shadowOf(context).peekNextStartedActivity() != null
				&& Intent.ACTION_VIEW.equals(shadowOf(context).peekNextStartedActivity().getAction()));

		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		Intent install = shadowOf(context).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file.getAbsolutePath(), install.getData().getPath());
	}
}
