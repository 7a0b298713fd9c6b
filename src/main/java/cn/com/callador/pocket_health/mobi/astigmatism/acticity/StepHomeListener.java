/*
 * Handles the step screens' cancel dialog: confirming calls btnHome_onClick on the step activity
 * with a null view, and cancelling does nothing.
 */
package cn.com.callador.pocket_health.mobi.astigmatism.acticity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class StepHomeListener implements DialogCallback {
    final AstigmatismTestStep1_3 step;

    StepHomeListener(AstigmatismTestStep1_3 step) {
        this.step = step;
    }

    @Override
    public final void onConfirm() {
        step.btnHome_onClick(null);
    }

    @Override
    public final void onCancel() {
    }
}
