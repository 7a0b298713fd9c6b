/*
 * Dialog callback that, on confirm, saves CreateSportsPlanActivity's plan and passes the plan's
 * current id; cancel does nothing.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class CreateSportsPlanConfirmCallback implements DialogCallback {

    final CreateSportsPlanActivity activity;

    CreateSportsPlanConfirmCallback(CreateSportsPlanActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConfirm() {
        // A null plan makes this throw inside the dialog callback, because nothing here catches
        // it.
        activity.savePlan(activity.plan.getId());
    }

    @Override
    public final void onCancel() {
        // nothing to do
    }
}
