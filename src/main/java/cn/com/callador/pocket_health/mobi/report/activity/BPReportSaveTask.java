/*
 * Deletes one Record, either from the local database or through BPSyncClient, depending on whether
 * the CheckDataHolder age is zero. Results go back to the activity's handler: message 2 when the
 * remote delete throws, otherwise onDataReady followed by message 3.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

public final class BPReportSaveTask implements Runnable {
	public BPReportSaveTask(final BPReportBaseActivity activity, Record record) {
		this.activity = activity;
		this.record = record;
	}

	final BPReportBaseActivity activity;
	private Record record;

	@Override
	public final void run() {
		// Age 0 selects the local delete; any other age deletes on the remote side by record id
		// and user id.
		boolean local = CheckDataHolder.getInstance().getAge() == 0;
		DatabaseHelper dbHelper = new DatabaseHelper(activity.getApplicationContext());
		if (local) {
			dbHelper.deleteBpRecord(record.getId());
		} else {
			BPSyncClient client = new BPSyncClient();
			try {
				client.deleteBPRecord(record.getId(), record.getUserId());
			} catch (Exception e) {
				e.printStackTrace();
				activity.handler.sendEmptyMessage(2);
				dbHelper.close();
				return;
			}
		}
		dbHelper.close();
		activity.onDataReady();
		activity.handler.sendEmptyMessage(3);
	}
}
