/*
 * On a playback error it releases the failing player, resets the service and sends message 1 so
 * playback moves on.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.media.MediaPlayer;

final class MusicErrorListener implements MediaPlayer.OnErrorListener {
	final PlayMusicService service;

	MusicErrorListener(PlayMusicService service) { this.service = service; }

	public final boolean onError(MediaPlayer mp, int what, int extra) {
		mp.release();
		PlayMusicService.resetPlayer(service);
		service.handler.sendEmptyMessage(1);
		// Returning false lets MediaPlayer also call its completion listener, if one is set.
		return false;
	}
}
