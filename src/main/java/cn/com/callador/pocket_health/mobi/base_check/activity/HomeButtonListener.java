/*
 * Runs the activity's home button handler whether the dialog is confirmed or cancelled, since
 * onCancel simply calls onConfirm.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class HomeButtonListener implements DialogCallback {
	private final CheckMonitorActivity activity;
	
	HomeButtonListener(CheckMonitorActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		this.activity.btnHome_onClick(null);
	}

	@Override
	public final void onCancel() {
		this.onConfirm();
	}
}
