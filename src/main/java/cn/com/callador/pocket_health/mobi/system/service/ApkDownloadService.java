/*
 * Downloads and applies app update packages on top of DownloadService. parseUpdateInfo copies a
 * message bundle into an UpdateInfo, and startApkDownload packs that object into intent extras and
 * starts this service. The base class then calls onPrepare and the other hooks. onPrepare compares
 * the package verify string with the one saved in the "update" preferences, and isNewVersion
 * reports whether they differed. A finished ".apk" is installed directly. A ".patch" is handed to
 * PatchDownloadThread, whose outcome returns as message 11 or 12 in handleMessage.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.system.activity.MainActivity;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NotificationHelper;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;

/**
 * 升级包下载服务
 *
 */
public class ApkDownloadService extends DownloadService {
	private int versionCode; // 版本号
	private boolean alreadyVerified; // 校验串是否与上次相同
	String verifyCode;

	/**
	 * 解析下载任务信息
	 */
	public static UpdateInfo parseUpdateInfo(Message msg) {
		UpdateInfo info = new UpdateInfo();

		info.setEntryId(msg.getData().getInt("version_code"));
		// download_url is stored through setName, and startApkDownload reads it back through
		// getName as the download URL.
		info.setName(msg.getData().getString("download_url"));
		info.setEnabled(msg.getData().getBoolean("update_force"));
		info.setDescription(msg.getData().getString("version_name"));
		info.setPath(msg.getData().getString("version_remark"));
		String sizeStr = msg.getData().getString("download_size");
		// A missing or empty size becomes -1, and a non-numeric size throws NumberFormatException
		// out of this method.
		info.setSize(sizeStr == null || sizeStr.length() == 0 ? -1 : Integer
				.parseInt(sizeStr));

		info.setFolder(msg.getData().getString("apk_verify"));
		info.setHash(msg.getData().getString("download_verify"));
		info.deactivate();

		return info;
	}

	/**
	 * 开始监听apk下载任务
	 */
	public static void startApkDownload(Context context, UpdateInfo info) {
		Intent intent = new Intent(context, ApkDownloadService.class);
		Bundle params = new Bundle();
		params.putString("downloadUrl", info.getName());
		params.putBoolean("updateForce", info.isForceUpdate());
		params.putInt("downloadSize", info.getFileSize());
		// The name is built from the version code. For version 57 with a URL ending in ".apk" it
		// is "57.apk", otherwise "57.patch". onDownloaded relies on this suffix to choose between
		// installing and patching.
		params.putString("downloadFileName",
				info.getName().endsWith(".apk")
						? "" + info.getVersionCode() + ".apk"
						: "" + info.getVersionCode() + ".patch");
		params.putString("downloadVerify", info.getHash());
		params.putString("apkVerify", info.getFolder());
		params.putInt("versionCode", info.getVersionCode());
		params.putBoolean("wifiMode", info.isActive());
		intent.putExtras(params);

		context.startService(intent);
	}

	/**
	 * 安装升级包
	 */
	private void installApk(File apkTargetFile) {
		// The package is opened by file URI with the package-archive MIME type.
		Uri uri = Uri.fromFile(apkTargetFile);
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(uri,
				"application/vnd.android.package-archive");
		// 由服务打开界面，须开新任务
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// 通知下载完成
		NotificationHelper.showNotification(
				this,
				getResources().getString(R.string.app_name),
				getResources().getString(
						R.string.msg_download_ok),
				installIntent,
				R.string.msg_downloading, 1);
		// The notification carries the same install intent, so the installer can be reopened from
		// it after this launch.
		startActivity(installIntent);
	}

	@Override
	protected final String getNotificationTag() {
		return getPackageName() + ".apk";
	}

	@Override
	protected final void onProgress(float percent) {
		// The percentage is rounded to one decimal before it is substituted. For example, 45.67
		// gives round(456.7) = 457, which becomes 45.7.
		String msg = getResources()
				.getString(
						R.string.msg_downloading_progress)
				.replace("${PROGRESS}",
						ChartUtils.floatToString((float) Math
								.round(percent * 10f) / 10f));
		NotificationHelper
				.showNotification(this,
						getResources()
								.getString(
										R.string.msg_downloading),
						msg,
						new Intent(this, MainActivity.class),
						R.string.msg_downloading, 0);
	}

	@Override
	protected final void onPrepare(Intent intent) {
		verifyCode = intent.getStringExtra("apkVerify");
		versionCode = intent.getIntExtra("versionCode", 0);

		// 检查更新versionStr是否有改变
		String downloadVerify = intent.getStringExtra("downloadVerify");
		SharedPreferences sp = getSharedPreferences("update",
				Context.MODE_PRIVATE);
		String oldVerifyStr = sp.getString("verifyStr", null);
		// The flag is set only when a stored value exists and equals the new one. The new value is
		// then saved whatever the result, so a repeat request with the same verify string counts
		// as not new.
		if (oldVerifyStr != null && oldVerifyStr.equals(downloadVerify))
			alreadyVerified = true;
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("verifyStr", downloadVerify);
		editor.commit();
	}

	@Override
	protected final void onDownloaded(File downloadFile) {
		if (downloadFile.getName().endsWith(".patch")) {
			// 通知系统开始bs patch操作
			NotificationHelper.showNotification(this, getResources()
					.getString(R.string.msg_bspatching_apk), getResources()
					.getString(R.string.msg_bspatching_apk), new Intent(),
					R.string.msg_downloading, 0);

			(new PatchDownloadThread(this, downloadFile.getAbsolutePath()))
					.start();
		} else {
			// 安装升级包
			installApk(downloadFile);
		}
	}

	@Override
	protected final void onFailed() {
		// 如果下载失败
		NotificationHelper.showNotification(this, getResources()
				.getString(R.string.app_name), getResources()
				.getString(R.string.msg_download_failed), new Intent(),
				R.string.msg_downloading);
	}

	@Override
	protected final boolean shouldStart() {
		String msg = getResources()
				.getString(R.string.msg_downloading_progress)
				.replace("${PROGRESS}", "0");
		NotificationHelper.showNotification(
				this,
				getResources().getString(
						R.string.msg_downloading),
				msg, new Intent(), R.string.msg_downloading, 1);
		// A zero-progress notification is shown first, and starting is always allowed.
		return true;
	}

	@Override
	protected final boolean isNewVersion() {
		return !alreadyVerified;
	}

	/**
	 * apk下载不做网络判断
	 */
	@Override
	protected final boolean isWifiOnly() {
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// On a successful patch the result file name comes from the message's "apkFileName" extra.
		case 11: // bs patch成功
			sendBroadcast(new Intent(getNotificationTag()
					+ ".PatchingSuccess"));

			String fileName = msg.getData().getString("apkFileName");
			installApk(new File(fileName));
			break;
		case 12: // bs patch失败
			// The patch error flag is keyed by version code and is written only for a positive
			// code. 0 is the default when the extra was missing.
			if (versionCode > 0) {
				SharedPreferences sp = getSharedPreferences("update",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("patch_error_" + versionCode, true);
				editor.commit();
			}

			// Message 2 sends the failure through the base class path: a DownloadFailed broadcast,
			// then onFailed, then stopSelf.
			handler.sendEmptyMessage(2); // 触发下载失败的处理逻辑
			break;
		}
		// Messages are also passed to the base class, which acts only on 1 and 2.
		return super.handleMessage(msg);
	}
}
