/*
 * Keeps the firmware URL, file size, validation number and password from when the prompt was
 * built. On confirm it passes them in a Bundle to OTAHelpActivity under matching keys, and cancel
 * does nothing.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.os.Bundle;

/**
 * 发现固件新版本：确定后打开固件升级说明页（校验升级密码）。
 */
final class OtaUpdateConfirmListener implements DialogCallback {
	final AboutSystemActivity activity;
	private final String binUrl;
	private final int fileSize;
	private final int validNum;
	private final String password;

	OtaUpdateConfirmListener(AboutSystemActivity activity, String binUrl, int fileSize, int validNum, String password) {
		this.activity = activity;
		this.binUrl = binUrl;
		this.fileSize = fileSize;
		this.validNum = validNum;
		this.password = password;
	}

	@Override
	public final void onConfirm() {
		Bundle bundle = new Bundle();
		bundle.putString("binUrl", binUrl);
		bundle.putInt("fileSize", fileSize);
		bundle.putInt("validNum", validNum);
		bundle.putString("password", password);
		activity.navigate(OTAHelpActivity.class, bundle);
	}

	@Override
	public final void onCancel() {
	}
}
