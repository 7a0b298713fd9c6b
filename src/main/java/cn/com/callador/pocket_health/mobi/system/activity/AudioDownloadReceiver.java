/*
 * Reacts to help-audio download and install broadcasts on behalf of an AudioActivity by updating
 * its progress view, notification, dialog and tips. Each action name is the activity's package
 * name plus a suffix, so only broadcasts with exactly those strings match. A DownloadSuccess
 * broadcast starts an AudioInstallThread, and that thread's AudioInstallSuccess or DownloadFailed
 * broadcasts come back here. The receiver therefore has to stay registered until the install ends
 * for its result to reach the activity.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NotificationHelper;
import cn.com.callador.pocket_health.mobi.widget.ProgressBar;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class AudioDownloadReceiver extends BroadcastReceiver {
	final AudioActivity activity;

	private AudioDownloadReceiver(AudioActivity audioactivity) {
        super();
        this.activity = audioactivity;
    }

	/**
	 * The byte argument is unused and only tells this package-visible constructor apart from the
	 * private one.
	 */
	AudioDownloadReceiver(AudioActivity audioactivity, byte byte0) {
		this(audioactivity);
	}

	@Override
    public final void onReceive(Context context, Intent intent) {
		Log.i("AUDIO", "intent.getAction()" + intent.getAction());
		if (intent.getAction().equals((new StringBuilder(String.valueOf(activity.getPackageName()))).append(".audio..DownloadAction").toString())) {
			// Progress broadcasts are ignored while the activity has no progressLayout.
			if (activity.progressLayout != null) {
				// percent is read on a 0 to 100 scale, matching the maximum passed to setProgress
				// below, and a missing extra reads as 0.
				float percent = intent.getFloatExtra("percent", 0.0F);
				TextView textview = (TextView) activity.progressLayout.findViewById(R.id.txtDownloadProgress);
				// The percent is rounded to one decimal before formatting: 37.46 gives
				// Math.round(374.6) = 375, then 37.5, which replaces ${PROGRESS} in the string
				// resource.
				textview.setText(activity.getResources().getString(R.string.msg_audio_downloading_progress).replace("${PROGRESS}", ChartUtils.floatToString((float) Math.round(10F * percent) / 10F)));
				ProgressBar progressbar = (ProgressBar) activity.progressLayout.findViewById(R.id.vw_progress_bar);
				// The first argument is three quarters of the screen width in pixels, e.g. 810 on
				// a 1080-pixel-wide display.
				progressbar.setProgress((float) activity.getResources().getDisplayMetrics().widthPixels * 0.75F, percent, 100F);
				String title = activity.getResources().getString(R.string.msg_audio_downloading_progress).replace("${PROGRESS}", ChartUtils.floatToString((float) Math.round(10F * percent) / 10F));
				// The same progress text is mirrored into a notification, which the success and
				// failure branches cancel.
				NotificationHelper.showNotification(activity, activity.getResources().getString(R.string.msg_downloading), title, new Intent(), 1, 0);
			}
		} else if (intent.getAction().equals((new StringBuilder(String.valueOf(activity.getPackageName()))).append(".audio..DownloadSuccess").toString())) {
			if (activity.currentDialog != null && activity.currentDialog.isShowing())
				activity.currentDialog.dismiss();
			// currentDialog is cleared even when it was not showing, so later code sees no open
			// dialog.
			activity.currentDialog = null;
			activity.setLoadingText(R.string.msg_audio_installing);
			activity.showLoading();
			// Playback stops and the loading screen shows before the install thread starts, and
			// that thread reports its outcome through the broadcasts handled below.
			activity.stopMusic();
			AudioInstallThread installthread = new AudioInstallThread(activity, (byte) 0);
			installthread.start();
			NotificationHelper.cancelNotification(activity);
		} else if (intent.getAction().equals((new StringBuilder(String.valueOf(activity.getPackageName()))).append(".audio..DownloadFailed").toString()) || intent.getAction().equals((new StringBuilder(String.valueOf(activity.getPackageName()))).append(".audio..NoSdcard").toString())) {
			activity.showContent();
			if (activity.currentDialog != null && activity.currentDialog.isShowing())
				activity.currentDialog.dismiss();
			activity.currentDialog = null;
			activity.showTipRes(R.string.msg_audio_download_failed);
			NotificationHelper.cancelNotification(activity);
		} else if (intent.getAction().equals((new StringBuilder(String.valueOf(activity.getPackageName()))).append(".AudioInstallSuccess").toString())) {
			activity.showContent();
            // The audio settings open and the success tip shows only when the play-help-audio
            // setting is 0; otherwise the content is simply shown again.
            if (CheckDataHolder.getInstance().getSettings().getPlayHelpAudio() == 0) {
                activity.btnAudioSetting_onClick(null);
                activity.showTipRes(R.string.msg_audio_download_success);
            }
		}
	}
}
