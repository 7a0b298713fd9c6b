/*
 * Confirm calls the static download routine with the owning AudioActivity, and cancel does
 * nothing.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

/**
 * 下载语音包提示：确定后开始下载帮助语音包。
 */
final class DownloadPromptListener implements DialogCallback {
	final AudioActivity activity;

	DownloadPromptListener(AudioActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		AudioActivity.downloadAudioPackage(activity);
	}

	@Override
	public final void onCancel() {
	}
}
