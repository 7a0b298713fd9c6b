/*
 * Checks that turning on help audio downloads and installs the audio pack. The test publishes a
 * pack whose total size equals the size in the help_audios_url resource. It opens the
 * blood-pressure help page from the main menu while audio is not ready and the play setting is 0,
 * clicks the audio switch and confirms, then runs AudioDownloadService by hand. It passes when the
 * setting becomes 1, the clip is installed without its extension under help/audios in the
 * CheckDataHolder title path, and the dialog reports success.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import cn.com.callador.pocket_health.mobi.bp.activity.BPHelpActivity;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.AudioDownloadService;
import cn.com.callador.pocket_health.mobi.util.HelpAudioUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * 帮助语音包：本版不带语音，帮助页的语音开关提示下载；确定后从服务器下载语音包、安装，语音随即打开。
 */
@RunWith(AppTestRunner.class)
public class HelpAudioPackTest extends ServerTest {

	@Before
	public void setUp() throws Exception {
		// 手机插着存储卡
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void packIsDownloadedInstalledAndTurnsAudioOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// 语音包的大小须与 help_audios_url 里写的一致
		int packSize = Integer.parseInt(app.getString(R.string.help_audios_url).split(",")[1]);
		byte[] clip = new byte[packSize];
		// publishHelpAudios returns the size of the built pack, which is more than the clip alone.
		// This first publish measures that extra, and the clip is then shrunk by it. For example,
		// if packSize were 1000 and this pack 1100, the clip would become 900 bytes and the second
		// pack 1000.
		int size = server.publishHelpAudios(Collections.singletonMap("result_12.ogg", clip));
		clip = new byte[packSize - (size - packSize)];
		for (int i = 0; i < clip.length; i++) {
			// The pattern i * 7, cut to a byte, gives content that a byte-for-byte comparison can
			// tell apart from zeros.
			clip[i] = (byte) (i * 7);
		}
		assertEquals(packSize, server.publishHelpAudios(Collections.singletonMap("result_12.ogg", clip)));

		MainActivity main = (MainActivity) AppStart.startApp();
		GridView grid = main.gridViews[0];
		// Cell 3 of the first grid page opens BPHelpActivity.
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		final BPHelpActivity help = Robolectric.buildActivity(BPHelpActivity.class, next).setup().get();
		assertFalse(HelpAudioUtils.isHelpAudioReady(app));
		assertEquals(0, CheckDataHolder.getInstance().getSettings().getPlayHelpAudio());

		// 点语音开关：提示下载语音包，点确定
		View audioSwitch = help.findViewById(R.id.btnAudioSetting);
		assertNotNull(audioSwitch);
		audioSwitch.performClick();
		Button ok = AppStart.button(help.currentDialog, help.getString(R.string.btn_ok));
		assertNotNull(ok);
		ok.performClick();

		// 下载服务
		Intent service = Shadows.shadowOf(app).getNextStartedService();
		// Services started at launch are taken off the queue and dropped until the audio download
		// service is reached.
		while (service != null && !AudioDownloadService.class.getName().equals(service.getComponent().getClassName())) {
			service = Shadows.shadowOf(app).getNextStartedService();
		}
		assertNotNull(service);
		// Started services do not run on their own under Robolectric, so this one is built and
		// given one start command.
		Robolectric.buildService(AudioDownloadService.class, service).create().startCommand(0, 1);

		assertTrue(AppStart.waitUntil(() -> CheckDataHolder.getInstance().getSettings().getPlayHelpAudio() == 1));
		assertTrue(HelpAudioUtils.isHelpAudioReady(app));
		// The clip published as result_12.ogg is expected on disk as result_12, without the
		// extension.
		File installed = new File(CheckDataHolder.getInstance().getTitle() + "/help/audios/result_12");
		assertArrayEquals(clip, Files.readAllBytes(installed.toPath()));
		String tip = AboutSystemTest.dialogText(help.currentDialog);
		assertTrue(tip, tip.contains(help.getString(R.string.msg_audio_download_success)));
	}
}
