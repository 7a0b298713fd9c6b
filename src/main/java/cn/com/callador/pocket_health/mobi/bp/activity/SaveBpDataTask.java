/*
 * Background task that saves the setting activity's bpSettings, a help-configuration entry and the
 * user's body parameters, then posts 13 to its handler. Settings always go to the local database
 * and, when clouds_data_support is not "0", also to the server. Body parameters go to the server
 * in that case and to the local database otherwise. Message 13 is sent whether or not a step
 * failed.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;
import cn.com.callador.pocket_health.mobi.system.model.HelpConf;
import cn.com.callador.pocket_health.mobi.system.service.RemoteDataSyncService;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class SaveBpDataTask extends ServerApi implements Runnable {
	private SaveBpDataTask(BPSettingActivity activity) {
		this.activity = activity;
	}

	SaveBpDataTask(BPSettingActivity activity, byte marker) {
		this(activity);
	}

	@Override
	public final void run() {
		BPSyncClient syncClient = new BPSyncClient();

		DatabaseHelper dbHelper = null;
		try {
			dbHelper = new DatabaseHelper(
					this.activity.getApplicationContext());
			// The local copy is saved with id 0 and the local (getId()) user id.
			this.activity.bpSettings.setId(0L);
			this.activity.bpSettings.setUserId((long) this.activity.user.getId());
			dbHelper.saveBpSetting(this.activity.bpSettings);
			if (!this.activity.getResources().getString(R.string.clouds_data_support).equals("0")) {
				// The swap to the remote user id must come after the local save; afterwards
				// bpSettings on the activity keeps the remote user id.
				this.activity.bpSettings.setUserId(this.activity.user.getRemoteUserId());
				syncClient.saveBPSetting(this.activity.bpSettings);
			}

			// Stores hideHelp 0 for BPTrendActivity and this local user.
			HelpConf updateInfo = new HelpConf();
			updateInfo.setClassName(BPTrendActivity.class.getName());
			updateInfo.setUserId(this.activity.user.getId());
			updateInfo.setHideHelp(0);
			dbHelper.saveHelpConf(updateInfo);
			if (!this.activity.getResources().getString(R.string.clouds_data_support).equals("0")) {
				SportsService sportsService = new SportsService();
				sportsService.saveUserBodyParams(this.activity.userBody);
			} else {
				// 本地保存按本地用户id，与 LoadBpDataTask 读取时一致
				this.activity.userBody.setUserId(this.activity.user.getId());
				dbHelper.saveUserHeightWeight(this.activity.userBody);
			}
			dbHelper.close();
		} catch (Exception e) {
			// On failure the sync client is handed to RemoteDataSyncService; steps that ran before
			// the exception are not undone.
			e.printStackTrace();
			if (dbHelper != null) {
				dbHelper.close();
			}
			RemoteDataSyncService.submitTask(this.activity
					.getApplicationContext(), syncClient);
		}

		this.activity.handler.sendEmptyMessage(13);
	}
	
	final BPSettingActivity activity;
}
