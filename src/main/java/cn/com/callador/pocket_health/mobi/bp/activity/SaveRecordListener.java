/*
 * Dialog callback that, on confirm, queues a DeleteBpRecordTask for the report activity's bpRecord
 * and then runs the network check with the save prompt; cancelling does nothing.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class SaveRecordListener implements DialogCallback {
	SaveRecordListener(BPReportActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		this.activity.taskManager.addPendingTask(new DeleteBpRecordTask(this.activity,
				this.activity.bpRecord));
		// The task is queued before the check, so it is pending when checkNetwork runs.
		this.activity.taskManager.checkNetwork(this.activity, this.activity,
				R.raw.net_conn_prompt_save);
	}

	@Override
	public final void onCancel() {
	}
	
	final BPReportActivity activity;
}
