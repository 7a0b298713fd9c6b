/*
 * Waits one second on the calling thread, then broadcasts the package-scoped DATA_SYNC_TASK action
 * to ask for a data sync.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.Intent;

final class DataSyncDelayRunnable implements Runnable {
    final MainActivity activity;

    DataSyncDelayRunnable(MainActivity a) {
        activity = a;
    }

    @Override
    public final void run() {
        // sleep 1s before requesting the data sync
        try {
            // The sleep blocks whatever thread runs this Runnable, so it should not be posted to
            // the UI thread.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The action is prefixed with the package name, so only receivers listening for this app's
        // action string get it.
        final Intent it = new Intent(activity.getPackageName() + ".DATA_SYNC_TASK");
        activity.sendBroadcast(it);
    }
}
