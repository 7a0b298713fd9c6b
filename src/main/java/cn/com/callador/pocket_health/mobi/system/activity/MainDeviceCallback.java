/*
 * Dialog callback that holds one UpdateInfo and, on confirm, asks MainActivity to show the update
 * dialog for it. Cancel does nothing.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import cn.com.callador.pocket_health.mobi.system.service.UpdateInfo;

final class MainDeviceCallback implements DialogCallback {
    private final UpdateInfo device;
    final MainActivity activity;

    MainDeviceCallback(MainActivity a, UpdateInfo updateInfo) {
        activity = a;
        device = updateInfo;
    }

    @Override
    public final void onConfirm() {
        activity.showUpdateDialog(device);
    }

    @Override
    public final void onCancel() {
    }
}
