/*
 * Dialog callback for OTA help: confirming sends the activity on to its next screen class and
 * extras with true; cancelling does nothing.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

/**
 * 设备已进入升级状态：重新打开设备后确定，进入固件升级页。
 */
final class RebootListener implements DialogCallback {
	final OTAHelpActivity activity;

	RebootListener(OTAHelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		activity.navigate(activity.getNextActivityClass(), activity.getNextActivityExtras(), true);
	}

	@Override
	public final void onCancel() {
	}
}
