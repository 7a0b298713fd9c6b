/*
 * Dialog callback that, on confirm, runs the init activity's back-button handler with a null view;
 * cancelling leaves the activity as it is.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class BackButtonListener implements DialogCallback {
	BackButtonListener(BPTrendInitActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		this.activity.btnBack_onClick(null);
	}

	@Override
	public final void onCancel() {
	}
	
	final BPTrendInitActivity activity;
}
