/*
 * Dialog callback for the trend screen. Confirming starts a check through btnBeginCheck_onClick,
 * and cancelling leaves through btnBack_onClick, each with a null view.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class BpTrendActionListener implements DialogCallback {
	BpTrendActionListener(BPTrendActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		this.activity.btnBeginCheck_onClick(null);
	}

	@Override
	public final void onCancel() {
		this.activity.btnBack_onClick(null);
	}
	
	final BPTrendActivity activity;
}
