/*
 * Runnable task that persists the two pedometer settings at recordsByType indices 0 and 1. Locally
 * it writes them through DatabaseHelper when CheckDataHolder's age is 0. Otherwise it stamps both
 * with the user's remote id and saves them through SportsService. It then sends message 13, or
 * message 14 on any exception.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;

final class SaveStrideLengthTask
        implements Runnable {

	public final void run() {
		try {
            boolean localMode = CheckDataHolder.getInstance().getAge() == 0;

            if (localMode) {
				DatabaseHelper dbHelper = new DatabaseHelper(activity);
				try {
					dbHelper.savePedometerSetting(activity.recordsByType.get(0));
					dbHelper.savePedometerSetting(activity.recordsByType.get(1));
				} finally {
					dbHelper.close();
				}
			} else {
				// The remote id is set on both records before either is saved, so neither save
				// goes out without it.
				activity.recordsByType.get(0).setUserId(CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
				activity.recordsByType.get(1).setUserId(CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
				activity.sportsService.savePedometerSetting(activity.recordsByType.get(0));
				activity.sportsService.savePedometerSetting(activity.recordsByType.get(1));
			}

			activity.handler.sendEmptyMessage(13);
		} catch (Exception e) {
			e.printStackTrace();
			activity.handler.sendEmptyMessage(14);
		}
	}

	private SaveStrideLengthTask(HaveSportsActivity activity) {
		this.activity = activity;
	}

	final HaveSportsActivity activity;

	SaveStrideLengthTask(HaveSportsActivity haveSportsActivity, byte b) {
		this(haveSportsActivity);
	}
}
