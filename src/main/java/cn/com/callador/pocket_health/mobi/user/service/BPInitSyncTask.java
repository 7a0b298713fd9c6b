package cn.com.callador.pocket_health.mobi.user.service;

import cn.com.callador.pocket_health.mobi.bp.model.Measurement;
import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

import java.util.Iterator;
import java.util.List;

/**
 * Worker that copies blood-pressure calibration data from the server into the local database. For
 * each user that listUsers returns for {1, 3}, it fetches the remote calibrations and the local bp
 * inits for the service's correctType and compares the first entry of each. It saves the remote
 * entry when the local one is missing or its sbp parameter differs. It always finishes by closing
 * the database and sending what 1, which stops the service.
 */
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
        	// Any exception, from a query or a save, ends the whole loop and skips the remaining
        	// users, but the closing steps after the try still run.
        	users = databaseHelper.listUsers(new int[] { 1, 3 });

            UserInfo user;

            for(Iterator iterator = users.iterator(); iterator.hasNext(); ) {
            	user = (UserInfo)iterator.next();

            	List remoteList = client.queryCalibrations(user.getRemoteUserId(), service.correctType);
                Measurement remote = null;

                if (remoteList != null && remoteList.size() > 0) {
                    remote = (Measurement)remoteList.get(0);
                }

                List localList = databaseHelper.listBpInits(user.getId(), service.correctType + "");
                Measurement local = null;

                if (localList != null && localList.size() > 0) {
                    local = (Measurement)localList.get(0);
                }

                // Store the remote calibration locally when it is missing or differs
                if (remote != null) {
	                // Only the first element of each list is compared. For example, remote sbp 120
	                // against local 118 causes a save, while equal values skip it. Without any
	                // remote entry, nothing is saved.
	                if (local == null || local.getSbpParam() != remote.getSbpParam()) {
	                	remote.setId(0L);
	                	remote.setUserId(user.getId());
	                	databaseHelper.saveBpInit(remote);
	                }
                }
          }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // These steps sit outside the try, so the service is told to stop even when the sync fails
        // partway.
        databaseHelper.close();
        this.service.handler.sendEmptyMessage(1);
    }
}
