/*
 * Dialog callback for the cancel-test prompt: confirming leaves through the activity's home-button
 * handler, and cancelling keeps the test going.
 */
package cn.com.callador.pocket_health.mobi.intelligence.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class CancelDialogListener implements DialogCallback {

    CancelDialogListener(IntelligenceTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConfirm() {
        activity.btnHome_onClick(null);
    }

    @Override
    public final void onCancel() {}
    final IntelligenceTestActivity activity;
}
