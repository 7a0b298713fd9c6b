/*
 * Downloads audio files using DownloadService with no-op hooks. It always starts, always counts as
 * a new version and does not require Wi-Fi. The base class broadcasts are therefore its only
 * outcome signals. Because the tag ends in a dot, the success action is
 * "<package>.audio..DownloadSuccess".
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.Intent;

import java.io.File;

/**
 * 音频文件下载服务
 *
 */
public class AudioDownloadService extends DownloadService {
	@Override
	protected final String getNotificationTag() {
		return getPackageName() + ".audio.";
	}

	@Override
	protected final void onProgress(float percent) {

	}

	@Override
	protected final void onPrepare(Intent intent) {

	}

	@Override
	protected final void onDownloaded(File downloadFile) {

	}

	@Override
	protected final void onFailed() {

	}

	@Override
	protected final boolean shouldStart() {
		return true;
	}

	@Override
	protected final boolean isNewVersion() {
		return true;
	}
	
	@Override
	protected final boolean isWifiOnly() {
		return false;
	}
	
}
