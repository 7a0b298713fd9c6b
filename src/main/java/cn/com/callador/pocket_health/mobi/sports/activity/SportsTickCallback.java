/*
 * Dialog callback for moving to the next stage. Confirm advances oxygenStage, highlights that
 * stage on the oxygen bar, resets the timer's start time, plays the sports_10_min clip and hides
 * the heart-rate check button. Cancel only resets the start time.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;

import cn.com.callador.pocket_health.mobi.sports.widget.OxygenSportsBar;
import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Date;

final class SportsTickCallback
        implements DialogCallback {

	SportsTickCallback(HaveSportsActivity ac) {
		activity = ac;
	}

	@Override
	public final void onConfirm() {
		OxygenSportsBar barOxygenSports = (OxygenSportsBar) activity
				.findViewById(R.id.barOxygenSports);
		// The pre-increment means the bar shows the new stage, not the old one.
		barOxygenSports.setSelectedIndex(++activity.oxygenStage);
		barOxygenSports.postInvalidate();
		activity.sportsTimer.setStartTime((new Date()).getTime());
		activity.playAudio("audios/sports_audio_sports_10_min");
		activity.findViewById(R.id.btnCheckHeartRate).setVisibility(View.GONE);
	}

	@Override
	public final void onCancel() {
		activity.sportsTimer.setStartTime((new Date()).getTime());
	}

	final HaveSportsActivity activity;
}
