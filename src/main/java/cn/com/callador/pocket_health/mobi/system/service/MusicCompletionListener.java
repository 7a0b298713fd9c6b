/*
 * When a track ends, it releases the service's player and, if the track has a non-empty groupId,
 * broadcasts MusicFinished with it. It then resets the player state and sends message 1 so the
 * service handler moves on.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.Intent;
import android.media.MediaPlayer;

final class MusicCompletionListener implements MediaPlayer.OnCompletionListener {
	final PlayMusicService service;

	MusicCompletionListener(PlayMusicService service) { this.service = service; }

	public final void onCompletion(MediaPlayer mp) {
		if (service.mediaPlayer != null) { service.mediaPlayer.release(); }
		if (service.currentTrack != null && service.currentTrack.getGroupId() != null && service.currentTrack.getGroupId().length() > 0) {
			Intent intent = new Intent(service.getPackageName() + ".MusicFinished");
			intent.putExtra("groupId", service.currentTrack.getGroupId());
			service.sendBroadcast(intent);
		}
		PlayMusicService.resetPlayer(service);
		service.handler.sendEmptyMessage(1);
	}
}
