/*
 * Broadcast receiver that starts a SyncTask on a new thread for sync requests and connectivity
 * changes. A connectivity change starts nothing unless Wi-Fi or mobile data is connected. An
 * action named after the service's package plus ".DATA_SYNC_SUBMIT" passes the intent's uuid and
 * filter on. Any other action runs every task, using filter "*" and a null uuid.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class SyncReceiver extends BroadcastReceiver {
	final RemoteDataSyncService service;

	SyncReceiver(RemoteDataSyncService service) {
		this.service = service;
	}

	SyncReceiver(RemoteDataSyncService service, byte unused) {
		this(service);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Devices without a given radio report no info for it
			if ((wifiInfo == null || !wifiInfo.isConnected()) && (mobileInfo == null || !mobileInfo.isConnected())) return;
		}
		if (intent.getAction().equals(service.getPackageName() + ".DATA_SYNC_SUBMIT")) {
			String uuid = intent.getStringExtra("uuid");
			String filter = intent.getStringExtra("filter");
			SyncTask w = new SyncTask(service, uuid, filter);
			// Each broadcast gets its own thread; SyncTask holds the service's lock for the whole
			// run, so overlapping runs wait for each other.
			new Thread(w).start();
		} else {
			SyncTask w = new SyncTask(service, null, "*");
			new Thread(w).start();
		}
	}
}
