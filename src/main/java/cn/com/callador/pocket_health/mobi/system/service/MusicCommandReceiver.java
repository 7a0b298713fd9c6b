/*
 * Turns broadcasts whose actions are the package name plus a suffix into PlayMusicService calls:
 * queueing a track, pause, stop, resume or clearing the queue. A queued track is appended to
 * playQueue, and the service handler then gets message 1.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class MusicCommandReceiver extends BroadcastReceiver {
	final PlayMusicService service;

	private MusicCommandReceiver (PlayMusicService service) { this.service = service; }

	MusicCommandReceiver(PlayMusicService service, byte b) { this(service); }

	public final void onReceive(Context context, Intent intent) {
		if ((context.getPackageName() + ".AddMusicQueue").equals(intent.getAction())) {
			// A missing resId extra reads as 0.
			int resId = intent.getIntExtra("resId", 0);
			String uri = intent.getStringExtra("uri");
			String groupId = intent.getStringExtra("groupId");
			String fileName = intent.getStringExtra("fileName");
			MusicTrack track = new MusicTrack(service, (byte) 0);
			track.setResId(resId);
			track.setGroupId(groupId);
			if (uri != null && uri.length() > 0) track.setUri(Uri.parse(uri));
			if (fileName != null && fileName.length() > 0) {
				// The check ignores case; for example "intro" becomes "intro.ogg", while
				// "Intro.MP3" is kept as is.
				if (!(fileName.toLowerCase().endsWith(".mp3") || fileName.toLowerCase().endsWith(".ogg"))) {
					fileName = fileName + ".ogg";
				}
				track.setFileName(fileName);
			}
			service.playQueue.add(track);
			service.handler.sendEmptyMessage(1);
		} else if ((context.getPackageName() + ".PauseMusic").equals(intent.getAction())) {
			service.pauseMusic();
		} else if ((context.getPackageName() + ".StopMusic").equals(intent.getAction())) {
			// The "remain" extra is passed on unchanged and may be null.
			service.stopMusic(intent.getStringExtra("remain"));
		} else if ((context.getPackageName() + ".ResumeMusic").equals(intent.getAction())) {
			service.resumeMusic();
		} else if ((context.getPackageName() + ".MusicClearQueue").equals(intent.getAction())) {
			if (service.playQueue != null) {
				service.playQueue.clear();
			}
		}
	}
}
