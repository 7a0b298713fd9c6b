/*
 * Robolectric tests that drive PlayMusicService only through broadcasts and check it two ways:
 * through the service's mediaPlayer and playQueue fields, and through a receiver that logs each
 * MusicBegin or MusicFinished broadcast as "Action:groupId". Every sound reports a length of 200
 * ms, so idling the main looper for one second lets a queue of three clips play out. Each test
 * builds and creates the service, broadcasts an action, idles the main looper so the broadcast is
 * delivered, and then asserts.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.com.callador.pocket_health.mobi.sports.plan.NumberAnnouncer;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 声音服务：AddMusicQueue 排队播放并通知开始，StopMusic 停止并通知结束。
 */
@RunWith(AppTestRunner.class)
public class PlayMusicServiceTest {

	private Context app;
	/**
	 * Entries are in arrival order and compared through toString(), so both order and repeats
	 * matter; JUnit makes a new instance for each test, so the list starts empty.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// 宿主上的播放器：每个声音长 200 ms
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// Only these two actions under the app's package prefix reach the receiver, so events
		// holds nothing but the service's begin and finish notices.
		IntentFilter filter = new IntentFilter();
		filter.addAction(app.getPackageName() + ".MusicBegin");
		filter.addAction(app.getPackageName() + ".MusicFinished");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Cutting the package name and its dot leaves the bare action, so
				// "<package>.MusicBegin" with groupId "tick" is logged as "MusicBegin:tick"; a
				// missing groupId is logged as "null".
				events.add(intent.getAction().substring(app.getPackageName().length() + 1) + ":" + intent.getStringExtra("groupId"));
			}
		}, filter);
	}

	@Test
	public void queuedSoundPlaysAndStopEndsIt() {
		PlayMusicService service = Robolectric.buildService(PlayMusicService.class).create().get();
		Intent add = new Intent(app.getPackageName() + ".AddMusicQueue");
		add.putExtra("resId", R.raw.tick_01);
		add.putExtra("groupId", "tick");
		app.sendBroadcast(add);
		// Broadcast delivery is posted to the main looper, so nothing reaches the service until
		// the looper is idled.
		ShadowLooper.idleMainLooper();
		assertTrue(service.mediaPlayer.isPlaying());
		// No finish is logged yet because the clock has not been advanced past the 200 ms clip.
		assertEquals("[MusicBegin:tick]", events.toString());

		app.sendBroadcast(new Intent(app.getPackageName() + ".StopMusic"));
		ShadowLooper.idleMainLooper();
		assertEquals("[MusicBegin:tick, MusicFinished:tick]", events.toString());
		// StopMusic also empties playQueue, not only the playing sound.
		assertEquals(0, service.playQueue.size());
	}

	@Test
	public void spokenNumberPlaysItsClipsFromTheAssetsInTurn() {
		PlayMusicService service = Robolectric.buildService(PlayMusicService.class).create().get();
		// 报数"25"：按名字排队 audios/audio_2、audio_ten、audio_5，逐个从安装包里的声音文件播放
		NumberAnnouncer.announceNumber(app, "25");
		ShadowLooper.idleMainLooper();
		assertTrue(service.mediaPlayer.isPlaying());
		// One second covers the three 200 ms clips (600 ms in all), so each one finishes in queue
		// order.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("[MusicBegin:audios/audio_2, MusicFinished:audios/audio_2, MusicBegin:audios/audio_ten, "
				+ "MusicFinished:audios/audio_ten, MusicBegin:audios/audio_5, MusicFinished:audios/audio_5]", events.toString());
	}

	@Test
	public void soundQueuedAfterAPauseStillPlaysFromTheAssets() {
		PlayMusicService service = Robolectric.buildService(PlayMusicService.class).create().get();
		// clip() queues by asset file name, the same path the spoken number takes, rather than by
		// resource id.
		app.sendBroadcast(clip("audios/audio_2"));
		ShadowLooper.idleMainLooper();
		assertTrue(service.mediaPlayer.isPlaying());
		// 如真机：释放了的播放器再用就抛 IllegalStateException
		Shadows.shadowOf(service.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// 暂停（如关掉帮助语音），再排一个安装包里的声音：它照样播放完
		app.sendBroadcast(new Intent(app.getPackageName() + ".PauseMusic"));
		ShadowLooper.idleMainLooper();
		app.sendBroadcast(clip("audios/audio_5"));
		ShadowLooper.idleMainLooper();
		// The second clip must still start after the pause, now that EMULATE makes misuse of the
		// player throw.
		assertTrue(service.mediaPlayer.isPlaying());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// audio_2 never logs MusicFinished: PauseMusic ends it without a finish notice, unlike
		// StopMusic, while audio_5 runs its full 200 ms inside the second.
		assertEquals("[MusicBegin:audios/audio_2, MusicBegin:audios/audio_5, MusicFinished:audios/audio_5]", events.toString());
	}

	/** 按名字排队安装包 audios 里的一个声音，如报数那样 */
	private Intent clip(String fileName) {
		Intent add = new Intent(app.getPackageName() + ".AddMusicQueue");
		add.putExtra("fileName", fileName);
		// groupId is the file name, so events read like "MusicBegin:audios/audio_5".
		add.putExtra("groupId", fileName);
		return add;
	}
}
