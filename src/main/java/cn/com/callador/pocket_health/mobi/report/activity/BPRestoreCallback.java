/*
 * Remembers a list position and, on confirm, asks BPDataRestoreActivity to restore the record at
 * that position; cancel does nothing.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class BPRestoreCallback implements DialogCallback {
	final BPDataRestoreActivity activity;
	BPRestoreCallback(BPDataRestoreActivity activity, int position) {
		this.activity = activity;
		this.position= position;
	}
	
	private final int position;
	
	@Override
	public final void onConfirm() {
		activity.restoreRecord(position);
	}

	@Override
	public final void onCancel() {
		
	}

}
