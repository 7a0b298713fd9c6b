/*
 * Fetches the logged-in user's active module list from the server, keeps it in the owning
 * ActiveModuleService's modulesJson and in shared preferences, and broadcasts it. The service's
 * queryRunning flag is raised for the run and lowered on its normal exits. ModuleReceiver checks
 * that flag before starting a query for an empty cache. If the request or the saving throws, the
 * locally stored list is loaded instead and broadcast.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.SharedPreferences;

import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.Base64Util;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.Map;

final class ModuleQueryTask extends ServerApi implements Runnable {

	final ActiveModuleService service;

	ModuleQueryTask(ActiveModuleService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		service.queryRunning = true;
		// 如果没有登陆,不需要查询模块
		if(CheckDataHolder.getInstance().getGuestUser() == null){
			service.queryRunning = false;
			return;
		}
		// 本次查询所对应的用户Id
		service.lastQueryTime = CheckDataHolder.getInstance().getGuestUser().getRemoteUserId();
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ownerUserId",CheckDataHolder.getInstance().getGuestUser().getRemoteUserId());
			if (CheckDataHolder.getInstance().getSettings() != null) {
				params.put("deviceSid", CheckDataHolder.getInstance()
						.getSettings().getDeviceSid());
			}
			// 向服务器请求模块列表
			String url = service.getResources().getString(R.string.web_url)
					+ "/apkInstallLog.action?method=queryActiveModules";
			Object result = post(url, params);
			if (result != null) {
				service.modulesJson = result.toString();
			} else {
				service.modulesJson = "";
			}
			// 查询结果为空时记为error
			if (service.modulesJson == null || service.modulesJson.length() == 0) {
				service.modulesJson = "error";
			}
			// 将模块列表保持至本地
			SharedPreferences preferences = service.getSharedPreferences(
					"active_module", 0);
			SharedPreferences.Editor editor = preferences.edit();
			// The list is stored per user under "modules_" plus the remote user id, Base64-encoded
			// from the platform default charset's bytes.
			editor.putString("modules_" + CheckDataHolder.getInstance().getGuestUser().getRemoteUserId(),
					Base64Util.encode(service.modulesJson.getBytes()));
			editor.commit();
			// 发送广播通告模块列表
			ActiveModuleService.broadcastModules(service);
		} catch (Exception ex) {
			ex.printStackTrace();
			// 查询失败时加载本地保存的模块列表
			service.modulesJson = ActiveModuleService.loadModules(service.getApplicationContext());

			// 广播通告模块列表变化
			ActiveModuleService.broadcastModules(service);
		}
		service.queryRunning = false;
	}
}
