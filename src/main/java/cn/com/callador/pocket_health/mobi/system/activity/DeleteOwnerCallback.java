/*
 * On confirm it builds a deleteMobiUser request for the guest user's remote id, queues it on the
 * activity's background task and starts the network check. The queued task reports back through
 * the activity's handler.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import java.util.HashMap;
import java.util.Map;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 确认删除主用户：在服务器上删除该用户，结果由消息350（成功）/351（失败）返回。
 */
final class DeleteOwnerCallback implements DialogCallback {
	final SystemSettingActivity activity;

	DeleteOwnerCallback(SystemSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		Map map = new HashMap();
		map.put("seed", 0);
		// userIds holds a single id as a string.
		map.put("userIds", String.valueOf(CheckDataHolder.getInstance().getGuestUser().getRemoteUserId()));
		activity.backgroundTask.addPendingTask(new DataSyncTask2("deleteMobiUser", map, activity.handler, -1));
		activity.backgroundTask.checkNetwork(activity, activity, R.raw.net_conn_prompt_save);
	}

	@Override
	public final void onCancel() {
	}
}
