/*
 * Plays queued MusicTrack items one at a time. onCreate builds a handler on the main thread and a
 * synchronized queue, and registers MusicCommandReceiver for add, stop, pause, resume and
 * clear-queue broadcasts. Message 1 starts the next track. It takes the head of the queue, builds
 * a MediaPlayer from a resource id, a URI, a replacement file or an asset, then prepares and
 * starts it. It attaches completion and error listeners. pauseMusic, resumeMusic and stopMusic act
 * on the same mediaPlayer, currentTrack and playQueue.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 播放音频服务
 *
 */
public class PlayMusicService extends Service implements Handler.Callback {
	Handler handler;

	List playQueue; // 待播放的音乐列表
	MediaPlayer mediaPlayer; // 当前正在播放的音乐

	MusicTrack currentTrack; // 当前正在播放的片段

	private MusicCommandReceiver controlReceiver; // 播放列表接收控制

	/**
	 * 清除当前播放器的引用
	 */
	static void resetPlayer(PlayMusicService service) {
		// This only drops the reference. The player is not stopped or released here.
		service.mediaPlayer = null;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (playQueue.size() > 0 && playQueue.size() != 0) {

				if (mediaPlayer != null) {
					try {
						// While a track is still playing, the message is ignored and the queue is
						// untouched, so a repeated message 1 cannot cut off the current track.
						if (mediaPlayer.isPlaying())
							return false;

						mediaPlayer.stop();
						mediaPlayer.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mediaPlayer = null;
				}

				// Tracks leave the queue from the front, so playback follows the order in which
				// they were added.
				currentTrack = (MusicTrack) playQueue.remove(0);
				// The source is chosen in order: a positive resource id, then a URI, then a file
				// name.
				if (currentTrack.getResId() > 0) {
					mediaPlayer = MediaPlayer.create(this,
							currentTrack.getResId());
				} else if (currentTrack.getUri() != null) {
					mediaPlayer = MediaPlayer.create(this,
							currentTrack.getUri());
				} else if (currentTrack.getFileName() != null) {
					try {
						// 检查是否有替换的音频文件包
						SharedPreferences sharedPreferences = getSharedPreferences("help_audio",
								Context.MODE_PRIVATE);
						String audioDir = sharedPreferences
								.getString("audio_dir", "");
						if (audioDir.length() > 0) {
							// The last four characters of the file name are dropped before the
							// lookup. For example, "a01.mp3" is looked for as audioDir + "/a01".
							File mp3File = new File(
									audioDir
											+ "/"
											+ currentTrack.getFileName()
													.substring(
															0,
															currentTrack
																	.getFileName()
																	.length() - 4));
							if (mp3File.isFile()) {
								FileInputStream mp3Stream = new FileInputStream(
										mp3File);
								mediaPlayer = new MediaPlayer();
								mediaPlayer.setDataSource(mp3Stream.getFD());
							} else {
								// Clearing the player here makes the asset fallback below run.
								mediaPlayer = null;
							}
						}

						// This is also reached when no audio_dir is set. The player is still null
						// at this point, so the bundled asset is used.
						if (mediaPlayer == null) {
							AssetFileDescriptor fileDescriptor = getAssets()
									.openFd(currentTrack.getFileName());
							mediaPlayer = new MediaPlayer();
							mediaPlayer
									.setDataSource(
											fileDescriptor.getFileDescriptor(),
											fileDescriptor.getStartOffset(),
											fileDescriptor.getLength());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (mediaPlayer != null) {
					try {
						// Prepare failures are swallowed, so a bad source surfaces only as the
						// caught exception from start below.
						mediaPlayer.prepare();
					} catch (Exception e) {
					}

					try {
						Intent intent = new Intent(
								this.getPackageName() + ".MusicBegin");
						intent.putExtra("groupId",
								currentTrack.getGroupId());
						sendBroadcast(intent);

						mediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The listeners are attached after start, and only when a player was built.
					mediaPlayer
							.setOnCompletionListener(new MusicCompletionListener(
									this));
					mediaPlayer.setOnErrorListener(new MusicErrorListener(this));
				}
			}
			break;
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		handler = new Handler(this);
		playQueue = Collections
				.synchronizedList(new ArrayList<MusicTrack>());

		IntentFilter filter = new IntentFilter();
		filter.addAction(getPackageName() + ".AddMusicQueue");
		filter.addAction(getPackageName() + ".StopMusic");
		filter.addAction(getPackageName() + ".PauseMusic");
		filter.addAction(getPackageName() + ".ResumeMusic");
		filter.addAction(getPackageName() + ".MusicClearQueue");
		controlReceiver = new MusicCommandReceiver(this, (byte) 0);
		registerReceiver(controlReceiver, filter);
	}

	@Override
	public void onDestroy() {
		// The receiver registered in onCreate is removed here so it stops receiving after
		// destruction.
		unregisterReceiver(controlReceiver);
		super.onDestroy();
	}

	/**
	 * 暂停音乐
	 */
	public final void pauseMusic() {
		// MusicPause is sent only for a track with a non-empty group id. The player is paused but
		// kept, so resumeMusic can continue it.
		if (mediaPlayer != null && currentTrack != null) {
			// 广播暂停播放的通知
			if (currentTrack != null && currentTrack.getGroupId() != null
					&& currentTrack.getGroupId().length() > 0) {
				Intent intent = new Intent(getPackageName() + ".MusicPause");
				intent.putExtra("groupId", currentTrack.getGroupId());
				sendBroadcast(intent);
			}

			if (mediaPlayer != null) {
				try {
					mediaPlayer.pause();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 停止播放音乐
	 */
	public final void stopMusic(String groupId) {
		// 根据队列中的信息判断是否需要停止当前正在播放的音乐对象
		boolean finishCurrent = false;
		// Suppose the current track's group is "A". Calling stopMusic("B") broadcasts
		// MusicFinished for "A", releases the player and clears the queue. Calling stopMusic("A")
		// leaves "A" playing and trims the queue. A null or empty group id stops the player
		// without a MusicFinished broadcast.
		if (currentTrack != null && currentTrack.getGroupId() != null
				&& currentTrack.getGroupId().length() > 0) {
			if (!currentTrack.getGroupId().equals(groupId)) {
				finishCurrent = true;
				// 广播当前片段播放结束的通知
				Intent intent = new Intent(getPackageName() + ".MusicFinished");
				intent.putExtra("groupId", currentTrack.getGroupId());
				sendBroadcast(intent);
			}
		}

		if (mediaPlayer != null && (finishCurrent || groupId == null
				|| groupId.length() == 0)) {
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (!finishCurrent && groupId != null) {
			// When the current group is kept, only queued tracks whose file name starts with the
			// given group id remain.
			for (int i = 0; i < playQueue.size(); i++) {
				if (((MusicTrack) playQueue.get(i)).getFileName() == null
						|| !((MusicTrack) playQueue.get(i)).getFileName()
								.startsWith(groupId)) {
					playQueue.remove(i);
					// The index steps back because remove shifts the next element into slot i.
					i--;
				}
			}
		} else {
			// The player was already released above, so only the reference is dropped here,
			// together with every queued track.
			mediaPlayer = null;
			playQueue.clear();
		}
	}

	/**
	 * 继续播放音乐
	 */
	public final void resumeMusic() {
		if (mediaPlayer != null && currentTrack != null) {
			if (mediaPlayer != null) {
				try {
					// Resuming restarts the existing player and sends no broadcast.
					mediaPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
