/*
 * Start-up loader that runs as a thread. It fills the CheckDataHolder singleton with the settings,
 * storage path, server address, data mode, device and SIM ids and version name. It then unpacks
 * the bundled databases and loads the network-prompt preferences. Message 1 goes to the splash
 * handler only after all of this, so it is the one signal that the holder is ready.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.DatabaseFileLoader;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 启动初始化：读取系统设置、SD卡目录、服务器地址、设备信息、数据模式，释放静态数据库，完成后发送消息1。
 */
final class SplashThread extends Thread {
	private final SplashActivity activity;
	private final Handler handler;

	SplashThread(SplashActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public final void run() {
		Context context = activity.getApplicationContext();
		CheckDataHolder holder = CheckDataHolder.getInstance();

		// 系统设置
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		holder.setSettings(dbHelper.loadAppConf(context));
		// The helper is closed as soon as the settings are read; nothing later in this run uses
		// it.
		dbHelper.close();

		// SD卡上的程序目录（升级包、帮助文件）
		holder.setTitle(Environment.getExternalStorageDirectory().getPath() + "/ph");
		// 服务器地址
		holder.setSubtitle(context.getResources().getString(R.string.web_url));
		// 数据模式：0 本地数据库
		holder.setAge(Integer.parseInt(context.getResources().getString(R.string.clouds_data_support)));

		// 设备号、SIM卡序列号（没有权限时为空）
		String deviceId = "";
		String simSerial = "";
		// Reading telephony ids can throw without the phone-state permission; the catch leaves
		// empty any id not yet read.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
			simSerial = tm.getSimSerialNumber();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// TelephonyManager can return null for a missing value, such as when there is no SIM, and
		// null is stored as an empty string.
		holder.setRemark(deviceId == null ? "" : deviceId);
		holder.setLabel(simSerial == null ? "" : simSerial);

		// 版本名称
		String versionName = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.setCode(versionName);

		// 释放静态数据库
		new DatabaseFileLoader(context).initDatabases();
		// 联网提示设置
		NetworkPrompt.loadPreferences();

		handler.sendEmptyMessage(1);
	}
}
