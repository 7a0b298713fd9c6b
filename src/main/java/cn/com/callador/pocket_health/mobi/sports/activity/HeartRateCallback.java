/*
 * Dialog callback whose confirm runs the activity's heart-rate check handler with a null view;
 * cancel does nothing.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class HeartRateCallback
        implements DialogCallback {

	HeartRateCallback(HaveSportsActivity ac) {
		activity=ac;
	}

	@Override
	public final void onConfirm() {
		activity.btnCheckHeartRate_onClick(null);
	}

	final HaveSportsActivity activity;

	@Override
	public final void onCancel() {
	}
}
