/*
 * Run as a Runnable, it stores the activity's current ECG result either in the local database or
 * on the server. Nothing is reported back to the activity from this task.
 */
package cn.com.callador.pocket_health.mobi.ecg.activity;

import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.RemoteDataSyncService;

/**
 * 保存心电测试记录：本地模式（age 0）存入数据库，否则上传服务器，上传失败时交给同步服务重试。
 */
final class SyncTask implements Runnable {
	final ECGTestActivity activity;

	SyncTask(ECGTestActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (CheckDataHolder.getInstance().getAge() == 0) {
			DatabaseHelper dbHelper = new DatabaseHelper(activity.getApplicationContext());
			dbHelper.saveEcgRecord(activity.ecgResult);
			dbHelper.close();
		} else {
			BPSyncClient syncClient = new BPSyncClient();
			try {
				syncClient.saveECGRecord(activity.ecgResult);
			} catch (Exception e) {
				e.printStackTrace();
				// The same client that failed is submitted, so the service retries with whatever
				// state that client holds.
				RemoteDataSyncService.submitTask(activity.getApplicationContext(), syncClient);
			}
		}
	}
}
