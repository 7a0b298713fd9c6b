/*
 * Background job that loads an ECG summary for the user and date range stored in CheckDataHolder
 * into activity.result, then signals the activity's handler. Age 0 reads statistics from the local
 * database; any other age looks up the user's remote id and queries the server through
 * BPSyncClient. Message 1 follows a stored result, message 2 any exception.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

final class ECGReportLoader implements Runnable {

	final ECGReportExtActivity activity;

	private ECGReportLoader(ECGReportExtActivity activity) {
		this.activity = activity;
	}

	ECGReportLoader(ECGReportExtActivity activity, byte marker) {
		this(activity);
	}

	@Override
	public final void run() {
		try {
			int userId = CheckDataHolder.getInstance().getExtras().getInt("user_id");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The time suffixes stretch the range over the whole first and last day, from midnight
			// to the last second.
			String beginDate = CheckDataHolder.getInstance().getExtras().getString("begin_date") + " 00:00:00";
			String endDate = CheckDataHolder.getInstance().getExtras().getString("end_date") + " 23:59:59";
			boolean localMode = CheckDataHolder.getInstance().getAge() == 0;
			DatabaseHelper helper = new DatabaseHelper(activity.getApplicationContext());
			// This finally closes the helper on both paths, even when parsing or the query throws,
			// before the outer catch reports the failure.
			try {
			if (localMode) {
				// 本地模式，取表里的记录
				activity.result = helper.loadEcgStatistics(userId, format.parse(beginDate), format.parse(endDate));
			} else {
				UserInfo user = helper.findUserById(userId);
				BPSyncClient worker = new BPSyncClient();
				Map<String, String> params = new HashMap<String, String>();
				params.put("beginDate", beginDate);
				params.put("endDate", endDate);
				// The remote id goes in as text because every parameter value is a String.
				params.put("remoteUserId", String.valueOf(user.getRemoteUserId()));
				activity.result = worker.queryECGSummary(params);
			}
			} finally {
				helper.close();
			}
			// Reached only without an exception, and result is already assigned when the handler
			// receives this.
			activity.handler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			activity.handler.sendEmptyMessage(2);
		}
	}

}
