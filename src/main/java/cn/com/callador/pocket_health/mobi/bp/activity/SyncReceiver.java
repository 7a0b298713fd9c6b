/*
 * Broadcast receiver for the init activity. It turns a data-sync response into handler message 3
 * when its result extra equals "success" and 4 otherwise, and answers a cache response by calling
 * submitDataSync.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SyncReceiver extends BroadcastReceiver {

    final BPTrendInitActivity activity;

    SyncReceiver(BPTrendInitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(activity.getPackageName() + ".DATA_SYNC_SUBMIT_RESP")) {
            String result = intent.getStringExtra("result");
            // A missing result extra counts as failure.
            if ("success".equals(result))
                activity.handler.sendEmptyMessage(3);
            else
                activity.handler.sendEmptyMessage(4);
        } else if (intent.getAction().equals(activity.getPackageName() + ".CacheResp")) {
            BPTrendInitActivity.submitDataSync(activity);
        }
    }
}
