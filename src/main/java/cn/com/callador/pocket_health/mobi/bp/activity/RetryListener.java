/*
 * Dialog callback for retrying report generation. Confirm broadcasts the package's Retry action
 * before regenerating the report, and cancel posts message 21 to the activity's UI handler.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.content.Intent;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class RetryListener implements DialogCallback {

    final BPTrendReportActivity activity;

    RetryListener(BPTrendReportActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onConfirm() {
        Intent intent = new Intent(activity.getPackageName() + ".Retry");
        activity.sendBroadcast(intent);
        activity.generateReport();
    }

    @Override
    public void onCancel() {
        activity.uiHandler.sendEmptyMessage(21);
    }
}
