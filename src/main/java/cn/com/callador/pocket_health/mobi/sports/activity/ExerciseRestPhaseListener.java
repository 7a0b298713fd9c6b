/*
 * Moves the small-amount exercise test into its rest phase when the dialog is confirmed. testStep
 * becomes 3, the rest title replaces the exercise title, and a fresh CountdownThread runs for 60
 * seconds per age level.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class ExerciseRestPhaseListener implements DialogCallback {
	ExerciseRestPhaseListener(SmallAmountExerciseActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onConfirm() {
		activity.testStep = 3;
		activity.findViewById(R.id.vw_sports_time_title).setVisibility(View.GONE);
		activity.findViewById(R.id.vw_rest_time_title).setVisibility(View.VISIBLE);
		// The previous countdown is told to stop before it is replaced, so only the new one keeps
		// posting times to the handler.
		if (activity.timer != null) {
			activity.timer.setRunning(false);
		}		
		activity.timer = new CountdownThread(activity, (byte) 0);
		activity.timer.setRunning(true);
		// For example, age level 2 gives a rest of 120 seconds.
		activity.timer.setRemainingSeconds(60 * SmallAmountExerciseActivity.getAgeLevel());
		activity.timer.start();				
	}

	@Override
	public final void onCancel() {
	}
	
	final SmallAmountExerciseActivity activity;
}
