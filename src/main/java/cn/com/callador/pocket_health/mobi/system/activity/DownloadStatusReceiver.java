/*
 * Turns APK download broadcasts into updates of MainActivity's progress dialog. The incoming
 * action is compared with package-prefixed names for progress, success, failure, patch success and
 * checking. Progress and status text are written into the shared progressView. Terminal events
 * dismiss currentDialog and clear it. Each branch returns early, so only one action is handled per
 * broadcast.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.widget.ProgressBar;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class DownloadStatusReceiver extends BroadcastReceiver {
    final MainActivity activity;

    DownloadStatusReceiver(MainActivity a) {
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(activity.getPackageName() + ".apk.DownloadAction")) {
            // Progress updates are dropped while no progress view is shown.
            if (activity.progressView == null) {
                return;
            }
            float percent = intent.getFloatExtra("percent", 0f);
            TextView txtDownloadProgress = (TextView) activity.progressView
                    .findViewById(R.id.txtDownloadProgress);
            // The percent is rounded to one decimal before display: 37.46 becomes 374.6, rounds to
            // 375, and shows as 37.5.
            txtDownloadProgress.setText(activity.getResources().getString(
                    R.string.msg_downloading_progress)
                    .replace(
                            "${PROGRESS}",
                            ChartUtils
                                    .floatToString((float) ((float) Math.round((float) percent * 10f) / 10f))));
            ProgressBar progressBar = (ProgressBar) activity.progressView
                    .findViewById(R.id.vw_progress_bar);

            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // The full bar length is three quarters of the screen width, for example 810 px on a
            // 1080 px display, with percent measured against a maximum of 100.
            progressBar.setProgress((float) (metrics.widthPixels * 0.75),
                    (float) percent, 100f);
            return;
        }
        if (intent.getAction().equals(activity.getPackageName() + ".apk.DownloadSuccess")) {
            String filename = intent.getStringExtra("downloadFile");
            // A finished .apk download ends the flow right away. Any other downloaded file is
            // treated as a patch still to be applied, so the text switches to the patching
            // message.
            if (filename.endsWith("apk")) {
                // If currentDialog is already null, the resulting exception is swallowed, so
                // repeated terminal broadcasts are harmless.
                try {
                    activity.currentDialog.dismiss();
                    activity.currentDialog = null;
                } catch (Exception e) {
                }
                return;
            }
            if (activity.progressView == null) {
                return;
            }
            TextView txtDownloadProgress = (TextView) activity.progressView
                    .findViewById(R.id.txtDownloadProgress);
            txtDownloadProgress.setText(R.string.msg_bspatching_apk);
            return;
        }
        if (intent.getAction().equals(activity.getPackageName() + ".apk.DownloadFailed")) {
            try {
                activity.currentDialog.dismiss();
                activity.currentDialog = null;
            } catch (Exception e) {
            }
            activity.showTipRes(R.string.msg_download_failed);
            return;
        }
        if (intent.getAction().equals(activity.getPackageName() + ".apk.PatchingSuccess")) {
            try {
                activity.currentDialog.dismiss();
                activity.currentDialog = null;
            } catch (Exception e) {
            }
            return;
        }
        if (intent.getAction().equals(activity.getPackageName() + ".apk.DownloadChecking")) {
            if (activity.progressView == null) {
                return;
            }
            TextView txtDownloadProgress = (TextView) activity.progressView
                    .findViewById(R.id.txtDownloadProgress);
            txtDownloadProgress.setText(R.string.msg_download_checking);
        }
    }
}
