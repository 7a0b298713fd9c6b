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
		if (intent.getAction().equals(activity.getPackageName() + ".MusicFinished")) {
			activity.onMusicStopped(intent.getStringExtra("groupId"));
			activity.playingItem = null;
		} else if (intent.getAction().equals(activity.getPackageName() + ".MusicPause"))
			activity.onMusicStopped(intent.getStringExtra("groupId"));
	}
}
