/*
 * Dialog callback that closes OTAEnterActivity on confirm and does nothing on cancel.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

final class OTAEnterFinishCallback implements DialogCallback {
    final OTAEnterActivity activity;

    OTAEnterFinishCallback(OTAEnterActivity a) {
        activity = a;
    }

    @Override
    public final void onConfirm() {
        activity.finish();
    }

    @Override
    public final void onCancel() {
    }
}
