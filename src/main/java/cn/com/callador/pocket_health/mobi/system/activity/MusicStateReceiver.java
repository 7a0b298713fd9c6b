/*
 * Tracks audio playback for an AudioActivity from package-prefixed broadcasts. MusicBegin sets
 * audioState to 1, while MusicFinished and MusicPause set it to 0 and pass the intent's groupId
 * extra to onAudioEnd.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MusicStateReceiver extends BroadcastReceiver {
	final AudioActivity activity;

	private MusicStateReceiver(AudioActivity audioactivity) {
		super();
		activity = audioactivity;
	}

	MusicStateReceiver(AudioActivity audioactivity, byte byte0) {
		this(audioactivity);
	}

	@Override
    public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(activity.getPackageName() + ".MusicBegin")) {
			activity.audioState = 1;
		} else if (intent.getAction().equals(activity.getPackageName() + ".MusicFinished")) {
			activity.audioState = 0;
			activity.onAudioEnd(intent.getStringExtra("groupId"));
			// Only a finished track clears currentFileName; a paused track keeps it.
			activity.currentFileName = null;
		} else if (intent.getAction().equals(activity.getPackageName() + ".MusicPause")) {
			activity.audioState = 0;
			activity.onAudioEnd(intent.getStringExtra("groupId"));
		}
	}
}
