/*
 * Confirmation callback that keeps a time value and, on confirm, passes it with the activity to
 * HealthDataRestoreActivity.restoreRecord; cancelling leaves everything unchanged.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

/**
 * 确认对话框回调
 */
final class HealthRestoreCallback implements DialogCallback {

	final HealthDataRestoreActivity activity;
	private final long timeMillis;

	HealthRestoreCallback(HealthDataRestoreActivity activity, long timeMillis) {
		this.activity = activity;
		this.timeMillis = timeMillis;
	}

	@Override
	public final void onCancel() {
		// Do nothing
	}

	@Override
	public final void onConfirm() {
		HealthDataRestoreActivity.restoreRecord(activity, timeMillis);
	}

}
