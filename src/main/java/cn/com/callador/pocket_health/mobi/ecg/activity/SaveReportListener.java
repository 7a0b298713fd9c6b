/*
 * Serves as both the confirm-dialog callback and the network task. onConfirm chooses the local or
 * the remote path, and on the remote path it queues itself so the network prompt can call run
 * later. Both paths report back through the activity's handler.
 */
package cn.com.callador.pocket_health.mobi.ecg.activity;

import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 确认删除心电报告：本地模式直接删除记录，否则在网络确认后删除服务器上的记录。
 * 成功发送消息 63，失败发送 64。
 */
final class SaveReportListener implements DialogCallback, Runnable {
	final ECGReportActivity activity;

	SaveReportListener(ECGReportActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		// Age 0 selects local mode, where the record is removed from the database at once on this
		// thread.
		if (CheckDataHolder.getInstance().getAge() == 0) {
			DatabaseHelper dbHelper = new DatabaseHelper(activity);
			dbHelper.deleteEcgRecord(activity.ecgResult.getId());
			dbHelper.close();
			activity.handler.sendEmptyMessage(63);
		} else {
			// The task is queued before checkNetwork is called, so the check can find it.
			activity.networkPrompt.addPendingTask(this);
			activity.networkPrompt.checkNetwork(activity, activity, R.raw.net_conn_prompt_save);
		}
	}

	@Override
	public final void onCancel() {
	}

	@Override
	public final void run() {
		try {
			new BPSyncClient().deleteECGRecord(activity.ecgResult.getId(),
					CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
			activity.handler.sendEmptyMessage(63);
		} catch (Exception e) {
			e.printStackTrace();
			activity.handler.sendEmptyMessage(64);
		}
	}
}
