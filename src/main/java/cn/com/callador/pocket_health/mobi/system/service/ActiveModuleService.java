/*
 * Keeps the current user's module description available through broadcasts. On creation it
 * registers a ModuleReceiver for module query, query command, cache clearing and connectivity
 * changes, then starts a ModuleQueryTask on a new thread. loadModules reads the user's
 * Base64-encoded module text from the "active_module" preferences. broadcastModules sends whatever
 * modulesJson holds in a QUERY_MODULES_RESP broadcast. The receiver is unregistered when the
 * service is destroyed.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.Base64Util;

/**
 * 模块动态管理服务
 *
 */
public class ActiveModuleService extends Service {
	public String modulesJson; // 模块描述

	public ModuleReceiver moduleReceiver; // 广播接收

	boolean queryRunning;
	long lastQueryTime;

	/**
	 * 从提交的sharedPreferences缓存中加载模块信息
	 */
	public static String loadModules(Context context) {
		// 读取当前用户信息
		if (CheckDataHolder.getInstance().getGuestUser() == null) {
			// Callers get the string "error" rather than null, so they must compare against that
			// value, both here and when no cached entry exists.
			return "error";
		}

		SharedPreferences sp = context.getSharedPreferences("active_module",
				Context.MODE_PRIVATE);
		// The key is "modules_" plus the remote user id, so each user has a separate cached entry
		// in the same preferences file.
		String encoded = sp.getString(
				"modules_"
						+ CheckDataHolder.getInstance().getGuestUser()
								.getRemoteUserId(), null);

		if (encoded == null || encoded.length() <= 0)
			return "error";

		// The decoded bytes are turned into text with the platform default charset.
		String json = new String(Base64Util.decode(encoded));
		return json;
	}

	/**
	 * 启动模块探测任务
	 */
	final void startModuleQuery() {
		// Each call starts a separate thread, so overlapping calls run queries concurrently.
		new Thread(new ModuleQueryTask(this)).start();
	}

	/**
	 * 广播当前的模块信息
	 */
	static void broadcastModules(ActiveModuleService service) {
		Intent intent = new Intent(service.getPackageName() + ".QUERY_MODULES_RESP");
		// The extra is null while nothing has assigned modulesJson yet.
		intent.putExtra("modules", service.modulesJson);
		service.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter filter = new IntentFilter();
		filter.addAction(getPackageName() + ".QUERY_MODULES");
		filter.addAction(getPackageName() + ".QUERY_MODULES_CMD");
		filter.addAction(getPackageName() + ".CLEAR_CACHE");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		moduleReceiver = new ModuleReceiver(this);
		registerReceiver(moduleReceiver, filter);

		// The receiver is registered before the first query starts, so broadcasts sent while that
		// query runs are already received.
		startModuleQuery();
	}

	@Override
	public void onDestroy() {
		if (moduleReceiver != null) {
			unregisterReceiver(moduleReceiver);
		}
		super.onDestroy();
	}

}
