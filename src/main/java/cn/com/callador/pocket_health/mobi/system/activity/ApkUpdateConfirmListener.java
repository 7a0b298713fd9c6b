/*
 * Holds the UpdateInfo found by the version check, and on confirm passes it with the activity to
 * ApkDownloadService. Cancel does nothing.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import cn.com.callador.pocket_health.mobi.system.service.ApkDownloadService;
import cn.com.callador.pocket_health.mobi.system.service.UpdateInfo;

/**
 * 发现软件新版本：确定后开始下载。
 */
final class ApkUpdateConfirmListener implements DialogCallback {
	final AboutSystemActivity activity;
	private final UpdateInfo info;

	ApkUpdateConfirmListener(AboutSystemActivity activity, UpdateInfo info) {
		this.activity = activity;
		this.info = info;
	}

	@Override
	public final void onConfirm() {
		ApkDownloadService.startApkDownload(activity, info);
	}

	@Override
	public final void onCancel() {
	}
}
