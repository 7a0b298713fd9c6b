/*
 * Confirming sends the edited user's owner id, login name, nick name, sex and birth year as one
 * restoreMobiUserWhileSave sync task, then asks the request manager to check the network with the
 * user prompt.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 从已删除的用户中进行复原
 * 
 */
final class UserDetailRestoreCallback implements DialogCallback {
	final UserDetailActivity activity;
	UserDetailRestoreCallback(UserDetailActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onConfirm() {
		// 执行服务器端恢复用户数据
		Map<String, Object> data = new HashMap<String, Object>();
		// With no guest user the owner id is sent as 0L; otherwise the guest user's remote id is
		// used.
		data.put("ownerUserId", CheckDataHolder.getInstance().getGuestUser() == null ? 0L : CheckDataHolder.getInstance().getGuestUser().getRemoteUserId());
		data.put("loginName", activity.editingUser.getLoginName());
		// The nick name is sent under the key userName.
		data.put("userName", activity.editingUser.getNickName());
		data.put("sex", activity.editingUser.getSex());
		data.put("yearOfBirth", activity.editingUser.getYearOfBirth());
		// Reply code 2 lets the activity's handler tell this reply apart. The task is queued
		// before the network check starts.
		activity.requestManager.addPendingTask(new DataSyncTask2("restoreMobiUserWhileSave", data, activity.handler, 2));
		activity.requestManager.checkNetwork(activity, activity, R.raw.net_conn_prompt_user);
	}
	@Override
	public final void onCancel() {
		// 不做任何操作
	}
}
