/*
 * Runnable that takes the record at the activity's selectedIndex from its records list, passes it
 * to a new BPSyncClient's queryBPRecord, then sends handler message 6 on success or 2 after any
 * exception.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;

final class BPRecordDeleteTask implements Runnable {

	final BPReportGridActivity activity;

	private BPRecordDeleteTask(BPReportGridActivity activity) {
		this.activity = activity;
	}

	BPRecordDeleteTask(BPReportGridActivity activity, byte marker) {
		this(activity);
	}

	@Override
	public final void run() {
		try {
			Record record = (Record) activity.records.get(activity.selectedIndex);
			BPSyncClient client = new BPSyncClient();
			client.queryBPRecord(record);
			activity.handler.sendEmptyMessage(6);
		} catch (Exception e) {
			e.printStackTrace();
			// Message 2 is the same failure code the report loaders send.
			activity.handler.sendEmptyMessage(2);
		}
	}

}
