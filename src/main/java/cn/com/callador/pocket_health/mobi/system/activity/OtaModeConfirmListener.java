/*
 * On confirm it reads the saved OTA flag from the database and closes the helper before
 * navigating. It then passes the flag's URL, size and validation number to OTAActivity.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.system.model.OtaFlag;

/**
 * 设备处于固件升级状态：确定后用上次保存的升级文件信息继续升级。
 */
final class OtaModeConfirmListener implements DialogCallback {
	final AboutSystemActivity activity;

	OtaModeConfirmListener(AboutSystemActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		DatabaseHelper dbHelper = new DatabaseHelper(activity);
		OtaFlag flag = dbHelper.loadOtaFlag();
		dbHelper.close();
		// A missing flag or an empty URL leaves the screen as it is, and no message is shown.
		if (flag != null && flag.getDownloadUrl() != null && flag.getDownloadUrl().length() > 0) {
			Bundle bundle = new Bundle();
			bundle.putString("binUrl", flag.getDownloadUrl());
			bundle.putInt("fileSize", flag.getFileSize());
			bundle.putInt("validNum", flag.getValidNum());
			activity.navigate(OTAActivity.class, bundle);
		}
	}

	@Override
	public final void onCancel() {
	}
}
