/*
 * Dialog callback for the trend report's delete prompt. Confirming hides the delete button and
 * queues removal of the currently selected record behind a network check; cancelling does nothing.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.view.View;
import android.widget.Button;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class BPTrendReportDeleteListener implements DialogCallback {
	BPTrendReportDeleteListener(BPTrendReportBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		((Button) BPTrendReportDeleteListener.this.activity
				.findViewById(R.id.btnDeleteBP)).setVisibility(View.GONE);
		// The selected record is read once here, so the task deletes the record selected at
		// confirm time even if the selection changes later.
		BPTrendReportDeleteListener.this.activity.taskManager.addPendingTask(
				new DeleteBpRecordTask(BPTrendReportDeleteListener.this.activity,
						BPTrendReportDeleteListener.this.activity.dataSet
								.getSelected().getRecord()));
		// The task is queued before checkNetwork is called, so it is already pending when the
		// check runs.
		BPTrendReportDeleteListener.this.activity.taskManager
				.checkNetwork(BPTrendReportDeleteListener.this.activity,
						BPTrendReportDeleteListener.this.activity,
						R.raw.net_conn_prompt_save);
	}

	@Override
	public final void onCancel() {
	}
	
	final BPTrendReportBaseActivity activity;
}
