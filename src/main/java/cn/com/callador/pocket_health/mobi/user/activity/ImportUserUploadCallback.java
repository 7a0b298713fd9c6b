/*
 * Runs when the import confirmation is accepted, working through the list of selected user maps
 * given at construction. Any network follow-up goes through the activity's requestManager and
 * handler.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传选定的用户信息
 */
final class ImportUserUploadCallback implements DialogCallback {
	final ImportUserActivity activity;
	private final List userMaps;
	ImportUserUploadCallback(ImportUserActivity activity, List userMaps) {
		this.activity = activity;
		this.userMaps = userMaps;
	}
	@Override
	public final void onConfirm() {
		// Each selected user is imported. With a guest user their ids are then uploaded; without
		// one, the screen simply finishes.
		String userIds = "";
		for (int i = 0; i < userMaps.size(); i++) {
			this.activity.importUser((Map)userMaps.get(i));
			// The comma is added only when the string already holds an id, so ids 5 and 9 give
			// "5,9" and a single id gives no comma.
			userIds += (userIds.length() == 0 ? "" : ",") + ((Map)userMaps.get(i)).get("userId").toString();
		}
		if (CheckDataHolder.getInstance().getGuestUser() != null) {
			// 上传选定的下级索引
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("remoteUserId", userIds);
			params.put("ownerUserId", CheckDataHolder.getInstance().getGuestUser().getRemoteUserId());
			// The userType extra comes from the Intent that started the activity, so that Intent
			// must carry extras.
			params.put("mobiUserType", activity.getIntent().getExtras().getInt("userType"));
			// The task is queued before checkNetwork is called. The handler decides what reply
			// code 1 means.
			activity.requestManager.addPendingTask(new DataSyncTask2("updateMobiUserIndexes", params, activity.handler, 1));
			activity.requestManager.checkNetwork(activity, activity, R.raw.net_conn_prompt_query);
		} else {
			activity.finishWithResult();
		}
	}
	@Override
	public final void onCancel() {
	}
}
