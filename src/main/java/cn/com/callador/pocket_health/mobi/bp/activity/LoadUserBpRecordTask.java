/*
 * Background task that always queries the server for the current report user's BP settings and
 * stores them in the activity's history field. It caches a non-null result locally and posts 11 to
 * the handler, or 12 on any exception. The user is read from the CheckDataHolder report, so that
 * report and its user must be set before the task runs.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

final class LoadUserBpRecordTask extends ServerApi implements Runnable {
	private LoadUserBpRecordTask(BaseBPSelectUserActivity activity) {
		this.activity = activity;
	}

	/**
	 * The byte argument is ignored and only selects this package-visible constructor.
	 */
	LoadUserBpRecordTask(BaseBPSelectUserActivity activity, byte marker) {
		this(activity);
	}

	@Override
	public final void run() {
		try {
			BPSyncClient syncClient = new BPSyncClient();
			this.activity.history = syncClient.queryBPSetting(CheckDataHolder
					.getInstance().getReport().getUser().getRemoteUserId());
			if (this.activity.history != null) {
				// Local settings are keyed by getId(), as in LoadBpDataTask, so the id is
				// reset and the user id is swapped before saving.
				this.activity.history.setId(0L);
				this.activity.history.setUserId((long) CheckDataHolder
						.getInstance().getReport().getUser().getId());
				// The database helper is opened only when there is a result to save.
				DatabaseHelper dbHelper = new DatabaseHelper(
						this.activity.getApplicationContext());
				dbHelper.saveBpSetting(this.activity.history);
				dbHelper.close();
			}

			this.activity.handler.sendEmptyMessage(11);
		} catch (Exception e) {
			e.printStackTrace();
			this.activity.handler.sendEmptyMessage(12);
		}

	}

	final BaseBPSelectUserActivity activity;
}
