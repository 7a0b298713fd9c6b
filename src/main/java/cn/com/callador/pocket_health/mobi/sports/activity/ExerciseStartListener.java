/*
 * Begins the heart rate check of the small-amount exercise test when the start dialog is
 * confirmed; cancelling leaves the test where it is.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class ExerciseStartListener implements DialogCallback {
	ExerciseStartListener(SmallAmountExerciseActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onConfirm() {
		SmallAmountExerciseActivity.startHeartRateCheck(activity);
	}

	@Override
	public final void onCancel() {
	}

	final SmallAmountExerciseActivity activity;
}
