/*
 * Dialog callback for MainActivity that exits the app on confirm and does nothing on cancel.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

final class MainActivityCallbackAdapter implements DialogCallback {
    final MainActivity activity;

    MainActivityCallbackAdapter(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onConfirm() {
        activity.exitApp();
    }

    @Override
    public final void onCancel() {
    }
}
