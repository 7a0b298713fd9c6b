/*
 * Bridges a dialog's two buttons to AllInOneCheckActivity: confirming starts the check and
 * cancelling goes back, each by calling the activity's click handler with a null view.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class AllInOneCheckButtonListener implements DialogCallback {
	private final AllInOneCheckActivity activity;

	AllInOneCheckButtonListener(AllInOneCheckActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		activity.btnBeginCheck_onClick(null);
	}

	@Override
	public final void onCancel() {
		activity.btnBack_onClick(null);
	}
}
