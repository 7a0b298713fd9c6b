/*
 * Dialog callback that, on confirm, runs the create-plan button handler of
 * CreateBMIPlanFastActivity; cancel does nothing.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class CreateBMIPlanFastConfirmCallback implements DialogCallback {

    final CreateBMIPlanFastActivity activity;

    CreateBMIPlanFastConfirmCallback(CreateBMIPlanFastActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConfirm() {
        // The handler receives a null View, so it must not use its argument.
        activity.btnCreatePlan_onClick(null);
    }

    @Override
    public final void onCancel() {
        // nothing to do
    }
}
