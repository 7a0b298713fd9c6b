/*
 * Reacts to connectivity changes and to three actions prefixed with the package name by starting a
 * module query, clearing the cached list, or rebroadcasting it on the ActiveModuleService it was
 * built with. It reads and writes that service's modulesJson, queryRunning and lastQueryTime
 * fields, which ModuleQueryTask also sets from its worker thread.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

final class ModuleReceiver extends BroadcastReceiver {

	final ActiveModuleService service;

	ModuleReceiver(ActiveModuleService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(
						"android.net.conn.CONNECTIVITY_CHANGE")) {
			ConnectivityManager connectMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// WIFI已连接或移动网络未连接时查询模块
			if (wifiNetInfo.isConnected() || !mobNetInfo.isConnected()) {
				service.startModuleQuery();
			}
		} else if (intent.getAction().equals(service.getPackageName() + ".QUERY_MODULES")) {
			// 启动模块查询线程
			service.startModuleQuery();
		} else if (intent.getAction().equals(service.getPackageName() + ".CLEAR_CACHE")) {
			// 清除缓存
			service.modulesJson = null;
		} else if (intent.getAction().equals(service.getPackageName() + ".QUERY_MODULES_CMD")) {
			// 启动模块查询线程,仅当缓存不存在或者用户发生了变化,
			if(CheckDataHolder.getInstance().getGuestUser() != null && service.lastQueryTime != CheckDataHolder.getInstance().getGuestUser().getRemoteUserId()){
				service.startModuleQuery();
			}else{
				if ((service.modulesJson == null || service.modulesJson
						.length() == 0) && !service.queryRunning) {
					service.startModuleQuery();
				} else {
					ActiveModuleService.broadcastModules(service);
				}
			}
		}
	}
}
