/*
 * Puts the small-amount exercise test into its exercise phase on confirm. testStep becomes 2, the
 * exercise title and timer text appear, and a new CountdownThread counts down 180 seconds.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class ExerciseWorkPhaseListener implements DialogCallback {
	ExerciseWorkPhaseListener(SmallAmountExerciseActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onConfirm() {
		activity.testStep = 2;
		activity.findViewById(R.id.vw_sports_time_title).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.txtTimmer).setVisibility(View.VISIBLE);
		// Any earlier countdown is stopped before it is replaced, so only the new one keeps
		// updating the timer text.
		if (activity.timer != null) {
			activity.timer.setRunning(false);
		}		
		activity.timer = new CountdownThread(activity, (byte) 0);
		activity.timer.setRunning(true);
		activity.timer.setRemainingSeconds(180);
		activity.timer.start();
	}

	@Override
	public final void onCancel() {
	}
	
	final SmallAmountExerciseActivity activity;
}
