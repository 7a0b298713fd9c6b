/*
 * Handles the test screen's cancel dialog: confirming calls btnHome_onClick on AstigmatismTest
 * with a null view, and cancelling does nothing.
 */
package cn.com.callador.pocket_health.mobi.astigmatism.acticity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class TestHomeListener implements DialogCallback {
    final AstigmatismTest test;

    TestHomeListener(AstigmatismTest test) {
        this.test = test;
    }

    @Override
    public final void onConfirm() {
        test.btnHome_onClick(null);
    }

    @Override
    public final void onCancel() {
    }
}
