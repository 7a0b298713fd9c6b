/*
 * Reports device, app version and usage details to the server's install-log action, but only when
 * the locally saved install record is missing or differs from the current values. It builds a
 * parameter map from package info, telephony values and CheckDataHolder settings. It then compares
 * these with the ReportRecord loaded through DatabaseHelper and posts when any compared field
 * differs. The logId and deviceId the server returns are saved back to the database. Any exception
 * is printed and dropped, and because nothing is saved in that case, the next run compares against
 * the old record again.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.com.callador.pocket_health.mobi.clouds_report.model.ReportRecord;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.model.DeviceInfo;
import cn.com.callador.pocket_health.mobi.util.AsciiReverser;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 向服务器安报安装信息.
 */
public final class InstallReportTask extends ServerApi implements Runnable {

	private Context context;

	public InstallReportTask(Context context) {
		this.context = context;
	}

	@Override
	public final void run() {
		try {
			// A build whose apk_version_name is "Debug" skips reporting unless the configured
			// server address contains "192.168".
			if (context.getResources().getString(R.string.apk_version_name)
					.equalsIgnoreCase("Debug")
					&& appConfig.getSubtitle().indexOf("192.168") == -1) {
				return;
			}
			TelephonyManager telManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("androidVersionCode", context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode);
			params.put("androidVersionName", context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName);
			params.put("apkVersionName",
					context.getResources().getString(R.string.apk_version_name));
			params.put("deviceId", "");
			params.put("btAddr",
					CheckDataHolder.getInstance().getSettings().getBtAddress());
			params.put("deviceSid",
					CheckDataHolder.getInstance().getSettings().getDeviceSid());
			params.put("mobileDeviceId", telManager.getDeviceId());
			params.put("phoneNum", telManager.getLine1Number());
			params.put("simId", telManager.getSimSerialNumber());
			params.put("mobileBrand", android.os.Build.BRAND);
			params.put("androidOsVersion", android.os.Build.VERSION.RELEASE);
			params.put("usedTime",
					CheckDataHolder.getInstance().getSettings().getUsedSeconds());
			// 用户Id
			if(CheckDataHolder.getInstance().getGuestUser() != null){
				params.put("ownerUserId", CheckDataHolder.getInstance().getGuestUser().getRemoteUserId());
			}

			// The database is closed in the finally block below, even when loading, posting or
			// saving throws.
			DatabaseHelper db = new DatabaseHelper(context);
			try {
			ReportRecord pr = db.loadApkInstallLog();

			// A post is needed when there is no saved record, or it has no Bluetooth address, or
			// its version code, used-seconds count or stored server address differs. The stored
			// address is compared in the form AsciiReverser.reverseAsciiChars produces, so the
			// current subtitle is passed through it first.
			if (pr == null
					|| pr.getBtAddr() == null
					|| pr.getBtAddr().length() == 0
					|| pr.getApkVersionCode() != Integer.parseInt(params.get(
							"androidVersionCode").toString())
					|| pr.getUsedTime() != CheckDataHolder.getInstance()
							.getSettings().getUsedSeconds()
					|| !AsciiReverser.reverseAsciiChars(appConfig.getSubtitle())
							.equals(pr.getServerUrl())) {
				
				//获取硬件版本和硬件软件版本
				DeviceInfo deviceInfo = db.loadHeartBeatInfo();
				if(deviceInfo != null ){
					params.put("hardwareVersion", deviceInfo.getHardwareVersion());
					params.put("hardwareSoftVersion", deviceInfo.getHardwareSoftVersion());
				}
				

				// 发送请求
				String url = appConfig.getSubtitle()
						+ "/apkInstallLog.action?method=saveInstallLog";
				// With no saved record, no logId is sent at all; otherwise the choice below
				// depends on whether the record was made against the same server address.
				if (pr != null) {
					if(!AsciiReverser.reverseAsciiChars(appConfig.getSubtitle()).equals(pr.getServerUrl())){
						//如果域名不一致,将logId置0
						params.put("logId", "0");
					}else{
						//否则域名一致，直接修改
						params.put("logId", pr.getLogId());
					}
				}
				// A null result leaves the saved record untouched, so the same differences are
				// found and posted again on the next run.
				Map resultMap = (Map) post(url, params);
				if (resultMap != null) {
					if (pr == null) {
						pr = new ReportRecord();
					}
					// The record stores the server's deviceId in its btAddr field; the server
					// address field is not set here.
					pr.setLogId(Long.parseLong(resultMap.get("logId")
							.toString()));
					pr.setBtAddr(resultMap.get("deviceId").toString());
					pr.setApkVersionCode(Integer.parseInt(params.get("androidVersionCode").toString()));
					pr.setUsedTime(CheckDataHolder.getInstance().getSettings().getUsedSeconds());
					db.saveApkInstallLog(pr);
				}
			}
			} finally {
				db.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
