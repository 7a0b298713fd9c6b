/*
 * Background service that starts BPInitSyncTask on a new thread when CheckDataHolder has a nonzero
 * age and a subtitle. It stops itself once its handler receives what 1 or 2. If either check
 * fails, it stops at once in onCreate.
 */
package cn.com.callador.pocket_health.mobi.user.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

public class BPInitSyncService extends Service implements Handler.Callback {
	/**
	 * Calibration type passed to the task; it is 1 unless set from the "correctType" extra in
	 * onBind.
	 */
	int correctType = 1;

    Handler handler;

    public boolean handleMessage(Message msg) {
        if (msg.what == 1 || msg.what == 2) {
            stopSelf();
        }

        return false;
    }

    public IBinder onBind(Intent intent) {
        this.correctType = intent.getIntExtra("correctType", 1);
        return null;
    }

    public void onCreate() {
        if (CheckDataHolder.getInstance().getAge() == 0) {
            stopSelf();
            return;
        }

        if (CheckDataHolder.getInstance().getSubtitle() == null) {
            stopSelf();
            return;
        }

        // The Handler is bound to the thread running onCreate, so the task's completion message is
        // handled there and not on the worker thread.
        this.handler = new Handler(this);
        new Thread(new BPInitSyncTask(this)).start();
    }
}
