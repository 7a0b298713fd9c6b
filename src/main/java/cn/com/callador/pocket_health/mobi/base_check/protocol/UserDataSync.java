/*
 * Uploads a user's profile to the debug server at most once per app version for each local user.
 * sync reads the installed versionName and asks DatabaseHelper whether an upload was already
 * recorded. If not, it builds a parameter map and starts a DataSyncTask on a new thread.
 * addServerIp adds the host part of the web URL to the map.
 */
package cn.com.callador.pocket_health.mobi.base_check.protocol;

import android.content.Context;
import android.content.pm.PackageInfo;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.Map;

public final class UserDataSync {
	public static void sync(Context context, UserInfo userInfo) {
		// A null user, or one whose id is 0 or below, is skipped entirely and the database is
		// never opened.
		if (userInfo != null && userInfo.getId() > 0) {
			// If the package lookup fails, versionName stays null and is passed as it is to both
			// database calls.
			String versionName = null;
			try {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			DatabaseHelper db = new DatabaseHelper(context);
			if (!db
					.hasDebugUploadVersion(userInfo.getId(), versionName)) {
				Map map = new HashMap();
				map.put("remoteUserId", userInfo.getRemoteUserId());
				map.put("loginName", userInfo.getLoginName());
				map.put("userName", userInfo.getNickName());
				map.put("sex", userInfo.getSex());
				map.put("yearOfBirth", userInfo.getYearOfBirth());
				// A type 5 user is their own owner. Otherwise the current guest's remote id is
				// used if there is a guest, and failing that ownerUserId is left out.
				if (userInfo.getUserType() == 5) {
					map.put("ownerUserId", userInfo.getRemoteUserId());
				} else if (CheckDataHolder.getInstance().getGuestUser() != null) {
					map.put("ownerUserId", CheckDataHolder.getInstance()
							.getGuestUser().getRemoteUserId());
				}
				addServerIp(context, map);
				map.put("registedDate", userInfo.getRegisteredDate());
				String saveDebugUrl = context.getString(R.string.ph_debug_url)
						+ "/mobiDataSync.action?method=saveUserData";
				DataSyncTask task = new DataSyncTask(context, map, saveDebugUrl);
				new Thread(task).start();
				// This is recorded right after the thread starts, without waiting for its result,
				// so a failed upload is not retried for the same version.
				db.saveDebugUpload(userInfo.getId(), 1, versionName);
			}
			db.close();
		}
	}

	public static void addServerIp(Context context, Map map) {
		String webUrl = context.getString(R.string.web_url);
		// 去掉 "http://" 前缀，取到第一个 '/' 为止
		String serverIp = webUrl.substring(7, webUrl.indexOf('/', 7));
		map.put("serverIp", serverIp);
	}
}
