/*
 * Dialog callback that unpauses the sports timer on either button. On confirm it also moves to
 * stage 2 when minStep has reached the low heart-rate bound.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.sports.widget.OxygenSportsBar;
import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Date;

final class SportsTimeCallback
        implements DialogCallback {
	private final int minStep;

	SportsTimeCallback(HaveSportsActivity ac, int minStep) {
		activity = ac;
		this.minStep = minStep;
	}

	@Override
	public final void onConfirm() {
		// Example: with a low rate of 111, a minStep of 120 moves to stage 2, while a minStep of
		// 100 only resumes the timer.
		if (minStep >= activity.heartRateRange.getLowRate()) {
			OxygenSportsBar barOxygenSports = (OxygenSportsBar) activity
					.findViewById(R.id.barOxygenSports);

			barOxygenSports.setSelectedIndex(2);
			barOxygenSports
					.setStartMinute((int) ((new Date()).getTime() - activity.sportsRecord
							.getBeginTime().getTime()) / 60000);
			barOxygenSports.postInvalidate();
			activity.sportsTimer.setStartTime((new Date()).getTime());
			activity.oxygenStage = 2;
			activity.playAudio("audios/sports_audio_sports_10_min");
        }
        activity.sportsTimer.setPaused(false);
    }

    @Override
    public final void onCancel()
    {
        activity.sportsTimer.setPaused(false);
    }

    final HaveSportsActivity activity;
}
