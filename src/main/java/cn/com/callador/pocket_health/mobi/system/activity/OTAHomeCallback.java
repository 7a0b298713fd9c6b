/*
 * Dialog callback for OTAActivity that, on confirm, resets the BluetoothCommThread flags to 0
 * before running the home button handler. Cancel does nothing.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import cn.com.callador.pocket_health.mobi.bluetooth.BluetoothCommThread;

final class OTAHomeCallback implements DialogCallback {
    final OTAActivity activity;

    OTAHomeCallback(OTAActivity a) {
        activity = a;
    }

    @Override
    public final void onConfirm() {
        BluetoothCommThread.setFlags(0);
        activity.btnHome_onClick(null);
    }

    @Override
    public final void onCancel() {
    }
}
