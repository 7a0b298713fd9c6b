package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class ExerciseFinishListener implements DialogCallback {
	ExerciseFinishListener(SmallAmountExerciseActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onConfirm() {
		// Step 4 is set before startHeartRateCheck runs, so the call sees the new step.
		activity.testStep = 4;
		SmallAmountExerciseActivity.startHeartRateCheck(this.activity);
	}

	@Override
	public final void onCancel() {
	}
	
	final SmallAmountExerciseActivity activity;
}
