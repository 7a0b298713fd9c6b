/*
 * Background task that fills the setting activity's bpSettings and userBody, then posts 11 to its
 * handler, or 12 if any step throws. The string resource clouds_data_support picks the source.
 * With "0" both are read from the local database by the local user id; with anything else they are
 * queried from the server by remote user id and the settings are cached locally. The database
 * helper is closed on both outcomes.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class LoadBpDataTask extends ServerApi implements Runnable {
	private LoadBpDataTask(BPSettingActivity activity) {
		this.activity = activity;
	}

	/**
	 * The byte argument is ignored; it only selects this package-visible constructor.
	 */
	LoadBpDataTask(BPSettingActivity activity, byte marker) {
		this(activity);
	}

	@Override
	public final void run() {
		DatabaseHelper dbHelper = new DatabaseHelper(
				this.activity.getApplicationContext());

		try {
			// 检查是否支持互联网同步数据
			if (this.activity.getResources().getString(R.string.clouds_data_support).equals("0")) {
				// 血压基础信息
				this.activity.bpSettings = dbHelper
						.loadBpSetting((long) this.activity.user.getId());
				// 人体信息
				this.activity.userBody = dbHelper
						.loadLatestUserHeightWeight(this.activity.user
								.getId());
			} else {
				BPSyncClient syncClient = new BPSyncClient();
				this.activity.bpSettings = syncClient.queryBPSetting(this.activity.user.getRemoteUserId());
				// A null server result leaves bpSettings null and still reports 11. Otherwise the
				// id is reset and the user id is swapped to getId() before local caching.
				if (this.activity.bpSettings != null) {
					this.activity.bpSettings.setId(0L);
					this.activity.bpSettings.setUserId((long) this.activity.user.getId());
					dbHelper.saveBpSetting(this.activity.bpSettings);
				}

				// Unlike the settings, the height and weight from the server are not written to
				// the local database here.
				SportsService sportsService = new SportsService();
				this.activity.userBody = sportsService.queryUserHeightAndWeight(this.activity.user.getRemoteUserId());
			}

			this.activity.handler.sendEmptyMessage(11);
		} catch (Exception e) {
			// A failure after bpSettings was assigned leaves it set on the activity even though 12
			// is reported.
			e.printStackTrace();
			this.activity.handler.sendEmptyMessage(12);
		}

		dbHelper.close();
	}

	final BPSettingActivity activity;
}
