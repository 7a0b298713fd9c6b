/*
 * Dialog callback that passes the stored button to the activity's stop-timer handler on confirm
 * and dismisses the stop dialog on cancel.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.widget.Button;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class StopTimerCallback
        implements DialogCallback {

	private final Button button;

	StopTimerCallback(HaveSportsActivity ac, Button button) {
		activity=ac;
		this.button = button;
	}

	@Override
	public final void onConfirm() {
		activity.btnStepStopTimmer_onClick(button);
	}

	final HaveSportsActivity activity;

	@Override
	public final void onCancel() {
		HaveSportsActivity.dismissStopDialog();
	}
}
