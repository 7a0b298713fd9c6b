/*
 * Background task for the current report user that compares the latest BP check date on the server
 * with the local one. It resets that user's report cache when the local data is older or the dates
 * cannot be compared. It does nothing when age is 0 or when the report or its user is missing.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import java.util.Date;

import cn.com.callador.pocket_health.mobi.bp.calc.BpReportCache;
import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

final class SyncCheckTask implements Runnable {
	private SyncCheckTask(BPTrendActivity activity) {
		this.activity = activity;
	}

	SyncCheckTask(BPTrendActivity activity, byte marker) {
		this(activity);
	}

	@Override
	public final void run() {
		// 本地模式（班班通）下记录只存在本地，不与服务器比对，也就不能按缓存清掉
		if (CheckDataHolder.getInstance().getAge() == 0)
			return;
		DatabaseHelper dbHelper = new DatabaseHelper(
				this.activity.getApplicationContext());
		BPSyncClient syncClient = new BPSyncClient();
		if (CheckDataHolder.getInstance().getReport() != null
				&& CheckDataHolder.getInstance().getReport().getUser() != null) {
			UserInfo user = CheckDataHolder.getInstance().getReport().getUser();

			try {
				long remoteDate = syncClient.queryMaxCheckDate(user.getRemoteUserId());
				long localDate = dbHelper.loadMaxBpCheckDate(user.getId());
				// Rebuild the cache when either side has no data or the local data is older
				if (remoteDate == 0L || localDate == 0L || localDate < remoteDate) {
					BpReportCache.resetBpCache(this.activity.getApplicationContext(), user.getId(), (new Date()).getTime(), true);
				}
			} catch (Exception e) {
				// When the server query or the local lookup throws, the cache is reset anyway,
				// because the dates could not be compared.
				BpReportCache.resetBpCache(this.activity.getApplicationContext(), user.getId(), (new Date()).getTime(), true);
				e.printStackTrace();
			}

			dbHelper.close();
		}

	}

	final BPTrendActivity activity;
}
