/*
 * Checks for a newer app version by reading a Java properties file named "update" from an update
 * server and reporting through a Handler. run first probes the second configured address with
 * checkServerReachable and uses it when that succeeds, otherwise it keeps apk_update_url. It reads
 * the entries for the latest version code. A patch entry keyed by the installed version name is
 * preferred unless a patch error is recorded for that version. It sends message 50 with a Bundle
 * of version and download details, or 51 when anything fails.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.util.InputValidator;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public final class UpdateChecker implements Runnable {

	private Context context;
	private Handler handler;
	private boolean checking;

	public UpdateChecker(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.checking = false;
	}

	private static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Returns true only when apk_update_url2 is set, its update file can be fetched and loaded,
	 * and version_code parses as an integer; the later lookups do not affect the result.
	 */
	private boolean checkServerReachable() {
		String webUrl = context.getResources().getString(R.string.apk_update_url2);
		if (webUrl == null || webUrl.length() == 0) {
			return false;
		}
		InputStream is = null;
		try {
			URL url = new URL(webUrl + "/update");
			URLConnection uc = url.openConnection();
			is = uc.getInputStream();
			Properties property = new Properties();
			property.load(is);
			int codeVersion = Integer.parseInt(property.getProperty("version_code"));
			String nameVersion = property.getProperty("v" + codeVersion + ".version_name");
			String message = property.getProperty("v" + codeVersion + ".remark");
			String file = property.getProperty("v" + codeVersion + ".url");
			String forceVersion = property.getProperty("v" + codeVersion + ".update_force_version");
			String fileSize = property.getProperty("v" + codeVersion + ".download_size");
			String verifyCode = property.getProperty("v" + codeVersion + ".verify_str");
			is.close();
			return true;
		} catch (Exception ex) {
			closeQuietly(is);
			return false;
		}
	}

	@Override
	public final void run() {
		String nameVersion = null;
		Bundle data = null;
		String fileSize = "";
		String verifyCode = "";
		String patchHash ="";
		String patchSize = "";
		boolean forceUpdate = false;
		int codeVersion = 0;
		String message = "";
		String file = "";
		String webUrl = context.getResources().getString(R.string.apk_update_url);
		InputStream is = null;
		try {
			// 获取当前程序的版本号
			int vCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
			String vName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			// On success the same address is requested a second time here, since the probe's
			// values are not passed back.
			if (checkServerReachable()) {
				webUrl = context.getResources().getString(R.string.apk_update_url2);
			}
			URL url = new URL(webUrl + "/update");
			URLConnection uc = url.openConnection();
			is = uc.getInputStream();
			Properties property = new Properties();
			property.load(is);
			// 获取版本号 , 版本描述 , 版本下载地址
			codeVersion = Integer.parseInt(property.getProperty("version_code"));
			nameVersion = property.getProperty("v" + codeVersion + ".version_name");
			message = property.getProperty("v" + codeVersion + ".remark");
			file = property.getProperty("v" + codeVersion + ".url");
			String forceVersion = property.getProperty("v" + codeVersion + ".update_force_version");
			if (forceVersion != null && forceVersion.length() > 0) {
				// 设置强制更新
				forceUpdate = (vCode <= Integer.parseInt(forceVersion));
			}
			fileSize = property.getProperty("v" + codeVersion + ".download_size");
			verifyCode = property.getProperty("v" + codeVersion + ".md5");
			// 判断是否存在补丁
			String patch = property.getProperty("v" + codeVersion + ".patch_" + vName + ".url");
			// 判断该补丁是否出错
			SharedPreferences preferences = context.getSharedPreferences("update", Context.MODE_PRIVATE);
			// The error flag is looked up per target version code, so a recorded failure for one
			// release does not suppress patches for a later one.
			boolean patchError = preferences.getBoolean("patch_error_" + codeVersion, false);
			if (patchError) {
				// 补丁出错,按正常升级处理
				patch = null;
			}
			if (patch != null && patch.length() > 0) {
				// 存在补丁
				patchHash = property.getProperty("v" + codeVersion + ".patch_" + vName + ".md5");
				patchSize = property.getProperty("v" + codeVersion + ".patch_" + vName + ".download_size");
				// 在更新说明中附上补丁和安装包的大小
				if (patchSize != null && patchSize.length() > 0) {
					if (fileSize != null && fileSize.length() > 0) {
						if (!checking) {
							String fixedText = context.getResources()
									.getString(R.string.msg_bspatch_downloading)
									.replace("${PATCH_SIZE}", InputValidator.formatFileSize(Long.valueOf(patchSize)))
									.replace("${APK_SIZE}", InputValidator.formatFileSize(Long.valueOf(fileSize)));
							message = message + fixedText;
						}
					}
				} else {
					// Without a patch size, the full package size is reported as the download
					// size.
					patchSize = fileSize;
				}
				// From here the download URL points at the patch, while apk_verify still carries
				// the full package checksum and download_verify the patch checksum.
				file = patch;
			} else {
				// 无补丁时下载完整安装包
				patchHash = verifyCode;
				patchSize = fileSize;
			}
			is.close();
		} catch (Exception ex) {
			closeQuietly(is);
			ex.printStackTrace();
			// Clearing nameVersion on any failure routes the result to message 51 below.
			nameVersion = null;
		}
		// A missing url or remark key also leads to 51, since Properties returns null for absent
		// keys.
		if (nameVersion != null && message != null && file != null) {
			data = new Bundle();
			data.putInt("version_code", codeVersion);
			data.putString("version_name", nameVersion);
			data.putString("version_remark", message);
			data.putBoolean("update_force", forceUpdate);
			// Relative URLs are resolved against the server actually used, e.g. "app.apk" becomes
			// webUrl + "/app.apk"; absolute http or https URLs pass through unchanged.
			data.putString("download_url", (!file.startsWith("http://") && !file.startsWith("https://")) ? webUrl + "/" + file : file);
			data.putString("download_size", patchSize);
			data.putString("apk_verify", verifyCode);
			data.putString("download_verify", patchHash);
			Message msg = Message.obtain();
			msg.what = 50;
			msg.setData(data);
			handler.sendMessage(msg);
		} else {
			handler.sendEmptyMessage(51);
		}
	}
}
