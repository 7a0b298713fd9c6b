/*
 * Rebuilds a full install package from a downloaded patch. It copies the running app's own package
 * file to update/current.apk under the CheckDataHolder title directory, and NativeTextCheck.a
 * combines it with the patch into update/new.apk. The copy and the patch are deleted, and the
 * result is checked against the service's verifyCode when one is set. The outcome reaches
 * ApkDownloadService through its handler: message 11 carries the new file path under
 * "apkFileName", and any exception sends 12.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.metric.jni.NativeTextCheck;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

final class PatchDownloadThread extends Thread {
	final ApkDownloadService service;
	private String patchPath;

	public PatchDownloadThread(ApkDownloadService service, String patchPath) {
		this.service = service;
		this.patchPath = patchPath;
	}

	@Override
	public final void run() {
		try {
			NativeTextCheck nativeTC = new NativeTextCheck();
			FileInputStream iStream = new FileInputStream(service
					.getPackageCodePath());
			String oldApkPath = String.valueOf(CheckDataHolder.getInstance()
					.getTitle())
					+ "/update/current.apk";
			String newApkPath = String.valueOf(CheckDataHolder.getInstance()
					.getTitle())
					+ "/update/new.apk";
			FileOutputStream oStream = new FileOutputStream(oldApkPath);
			// Copies in 1024-byte chunks until read signals end of stream with -1.
			while (true) {
				byte[] buffer = new byte[1024];
				int len = iStream.read(buffer);
				if (len == -1) {
					break;
				}
				oStream.write(buffer, 0, len);
			}
			iStream.close();
			oStream.close();
			// 应用补丁
			nativeTC.a(oldApkPath, newApkPath, patchPath);
			// 删除原始文件
			new File(oldApkPath).delete();
			new File(patchPath).delete();
			// 校验合并后的安装包
			if (service.verifyCode != null && service.verifyCode.length() > 0) {
				String verifyCode = ApkDownloadService
						.computeChecksum(new File(newApkPath));
				if (!service.verifyCode.equalsIgnoreCase(verifyCode)) {
					// 校验失败,抛出异常
					throw new Exception("patch verfy check error");
				}
			}
			Message msg = Message.obtain();
			msg.what = 11;
			Bundle data = new Bundle();
			data.putString("apkFileName", newApkPath);
			msg.setData(data);
			service.handler.sendMessage(msg);
		} catch (Exception ex) {
			ex.printStackTrace();
			service.handler
					.sendEmptyMessage(12);
		}
	}
}
