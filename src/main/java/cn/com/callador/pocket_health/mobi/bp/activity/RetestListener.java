/*
 * Dialog callback that, on confirm, runs the report activity's retest handler with a null view;
 * cancelling does nothing.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class RetestListener implements DialogCallback {
	RetestListener(BPReportActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		this.activity.btnRetest_onClick(null);
	}

	@Override
	public final void onCancel() {
	}
	
	final BPReportActivity activity;
}
