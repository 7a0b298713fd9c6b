/*
 * Saves the finished check's blood pressure and ECG records. A zero age in CheckDataHolder marks a
 * guest, whose records are only written to the local database; otherwise the blood pressure record
 * is stored locally and uploaded, and the ECG record is only uploaded. Either step failing submits
 * the sync client as a task to RemoteDataSyncService, and the database helper is closed at the
 * end.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.RemoteDataSyncService;

final class DataSyncRunnable implements Runnable {
	private final CloudsCheckMonitor2 activity; 
	
	private DataSyncRunnable(CloudsCheckMonitor2 activity) {
		this.activity = activity;
	}

	DataSyncRunnable(CloudsCheckMonitor2 activity, byte b) {
		this(activity);
	}
	
	public final void run() {
		DatabaseHelper dbHelper = new DatabaseHelper(activity.getApplicationContext());
		BPSyncClient bpSyncClient = new BPSyncClient();
		Record bp = CheckDataHolder.getInstance().getReport().getBpRecord(); 
		EcgRecord ecg = CheckDataHolder.getInstance().getReport().getEcgRecord();
		boolean guest = false;
		if (CheckDataHolder.getInstance().getAge()==0) guest = true;
		//保存血压数据
		try {
			// Nothing is saved unless the report's user id is positive and both pressures are
			// above zero.
			if (CheckDataHolder.getInstance().getReport().getUser().getId()>0 && bp != null && bp.getSbp()>0 && bp.getDbp()>0) {
				if (guest) dbHelper.saveBpRecord(bp);
				else {
					// The record id is reset to 0 before each save. userId holds the local user id
					// for the local copy and the remote user id for the upload.
					bp.setId(0l);
					bp.setUserId(CheckDataHolder.getInstance().getReport().getUser().getId());
					dbHelper.saveBpRecord(bp);
					bp.setId(0l);
					bp.setUserId(CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
					bpSyncClient.saveBPRecord(bp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RemoteDataSyncService.submitTask(activity.getApplicationContext(), bpSyncClient);
		}
		//保存心电数据
		try {
			// An ECG record is saved only when it has wave data.
			if (CheckDataHolder.getInstance().getReport().getUser().getId()>0 && ecg != null && ecg.getWaveData()!=null) {
				if (guest) dbHelper.saveEcgRecord(ecg);
				else {
					ecg.setUserId(CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
					bpSyncClient.saveECGRecord(ecg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RemoteDataSyncService.submitTask(activity.getApplicationContext(), bpSyncClient);
		}
		// Reached even if both saves failed, because each one is caught on its own.
		dbHelper.close();
	}
}
