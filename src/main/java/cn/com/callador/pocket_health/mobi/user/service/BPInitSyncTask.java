package cn.com.callador.pocket_health.mobi.user.service;

import cn.com.callador.pocket_health.mobi.bp.model.Measurement;
import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

import java.util.Iterator;
import java.util.List;

final class BPInitSyncTask implements Runnable {
    final BPInitSyncService service;

    BPInitSyncTask(BPInitSyncService service) {
        this.service = service;
    }

    public final void run() {
        List users;
        BPSyncClient client = new BPSyncClient();
        DatabaseHelper databaseHelper = new DatabaseHelper(this.service.getApplicationContext());
        try {
        	users = databaseHelper.listUsers(new int[] { 1, 3 });

            UserInfo user;

            for(Iterator iterator = users.iterator(); iterator.hasNext(); ) {
            	user = (UserInfo)iterator.next();

            	List remoteList = client.queryCalibrations(user.getUserId(), service.correctType);
                Measurement remote = null;

                if (remoteList != null && remoteList.size() > 0) {
                    remote = (Measurement)remoteList.get(0);
                }

                List localList = databaseHelper.listBpInit(user.getStatus(), service.correctType + "");
                Measurement local = null;

                if (localList != null && localList.size() > 0) {
                    local = (Measurement)localList.get(0);
                }

                // Store the remote calibration locally when it is missing or differs
                if (remote != null) {
	                if (local == null || local.getSensitivityB() != remote.getSensitivityB()) {
	                	remote.setTimestamp(0L);
	                	remote.setStartTime(user.getStatus());
	                	databaseHelper.saveCalibration(remote);
	                }
                }
          }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        databaseHelper.close();
        this.service.handler.sendEmptyMessage(1);
    }
}
