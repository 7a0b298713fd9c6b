/*
 * Installed as an uncaught-exception handler, it gathers the app version, the OS release, the
 * device brand, the stack trace and the static fields of Build. It posts them with a random error
 * id to the server's saveErrorReport action, then hands the crash on to the application's saved
 * default handler. The upload runs on its own thread but is joined, so the crashing thread waits
 * for it before the default handler runs.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.os.Build;
import android.util.Log;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class CrashReporter implements Thread.UncaughtExceptionHandler {
	final PocketHealthApplication application;

	private CrashReporter(PocketHealthApplication application) { this.application = application; }

	CrashReporter(PocketHealthApplication application, byte b) { this(application); }

	/**
	 * Reads each declared field of Build by reflection as a "name=value" line; a field whose value
	 * is null makes toString throw, which ends the loop and returns only the lines gathered so
	 * far.
	 */
	private static String getBuildInfo() {
		StringBuffer buff = new StringBuffer();
		try {
			Field[] fields = Build.class.getDeclaredFields();
			for (Field field: fields) {
				field.setAccessible(true);
				String fieldName = field.getName();
				String value = field.get(null).toString();
				buff.append(fieldName + "=" + value);
				buff.append("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buff.toString();
	}

	public final void uncaughtException(Thread thread, Throwable ex) {
		try {
			String apkVersion = application.getApplicationContext().getPackageManager().getPackageInfo(application.getApplicationContext().getPackageName(), 0).versionName;
			String osVersionName = Build.VERSION.RELEASE;
			String deviceInfo = Build.BRAND;
			StringWriter wr = new StringWriter();
			PrintWriter printWriter = new PrintWriter(wr);
			ex.printStackTrace(printWriter);
			printWriter.close();
			String errorInfo = wr.toString();
			Log.e("ERR", errorInfo);
			String mobiInfo = getBuildInfo();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Map<String, Object> params = new HashMap<String, Object>();
			
			String uploadUrl = application.getApplicationContext().getResources().getString(R.string.web_url) + "/apkInstallLog.action?method=saveErrorReport";
			
			params.put("apkVersion", apkVersion);
			params.put("androidVersionName", osVersionName);
			params.put("deviceInfo", deviceInfo);
			params.put("errorInfo", errorInfo);
			params.put("mobiInfo", mobiInfo);
			params.put("occurDate", sdf.format(new Date()));
			// ownerUserId is only added when a guest user is present, so reports without one
			// simply lack the key.
			if (CheckDataHolder.getInstance().getGuestUser() != null) {
				params.put("ownerUserId", CheckDataHolder.getInstance().getGuestUser().getRemoteUserId());
			}
			
			String uuid = UUID.randomUUID().toString();
			params.put("errUuid", uuid);
			
			DataSyncTask task = new DataSyncTask(application.getApplicationContext(), params, uploadUrl);
			Thread uploadThread = new Thread(task);
			uploadThread.start();
			// Waiting here keeps the crashing thread alive until DataSyncTask finishes; without
			// the join the default handler could end the process mid-upload.
			uploadThread.join();
			
			// This call sits inside the try, so an exception in any earlier step is only printed
			// and the default handler is not reached.
			application.defaultExceptionHandler.uncaughtException(thread, ex);
			
		} catch (Exception e) { e.printStackTrace(); }
	}
}
