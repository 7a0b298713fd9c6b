/*
 * Runnable that deletes one blood-pressure record and reports to the activity's uiHandler. It
 * sends 5 after a successful delete, once the record is also removed from the activity, or 2 when
 * the server path fails.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

public final class DeleteBpRecordTask implements Runnable {
	public DeleteBpRecordTask(BaseBPReportActivity activity, Record record) {
		this.activity = activity;
		this.record = record;
	}

	@Override
	public final void run() {
		boolean deleteLocally;
		// An age of 0 selects local-only deletion by the record's id; any other age deletes on the
		// server first and then locally.
		if (CheckDataHolder.getInstance().getAge() == 0) {
			deleteLocally = true;
		} else {
			deleteLocally = false;
		}

		DatabaseHelper dbHelper = new DatabaseHelper(
				this.activity.getApplicationContext());
		if (deleteLocally) {
			dbHelper.deleteBpRecord(this.record.getId());
		} else {
			BPSyncClient syncClient = new BPSyncClient();

			try {
				syncClient.deleteBPRecord(this.record.getId(),
						this.record.getUserId());
				// The local row is matched by check date in seconds and by the local user whose
				// remote_user_id equals the record's user id, not by the record id.
				dbHelper.execSql("delete from bp_record where check_date=? and user_id in (select _id from user_info where remote_user_id=?)",
						new Object[] {
								Long.valueOf(DatabaseHelper
										.dateToSeconds(this.record
												.getCheckDate())),
								Long.valueOf(this.record.getUserId()) });
			} catch (Exception e) {
				// On failure the record stays in the activity's list, since removeRecord is
				// skipped.
				e.printStackTrace();
				dbHelper.close();
				this.activity.uiHandler.sendEmptyMessage(2);
				return;
			}
		}

		dbHelper.close();
		this.activity.removeRecord(this.record);
		this.activity.uiHandler.sendEmptyMessage(5);
	}

	final BaseBPReportActivity activity;
	private Record record;
}
