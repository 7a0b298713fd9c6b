/*
 * Dialog callback for the init screen. Confirming shows the activity's current sbp and dbp values
 * through showPressure, and cancelling calls cancelInit.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class InitStepListener implements DialogCallback {
	InitStepListener(BPTrendInitActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		this.activity.showPressure(this.activity.sbp, this.activity.dbp);
	}

	@Override
	public final void onCancel() {
		this.activity.cancelInit();
	}
	
	final BPTrendInitActivity activity;
}
