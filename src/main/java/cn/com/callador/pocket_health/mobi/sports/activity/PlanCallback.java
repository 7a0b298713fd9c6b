/*
 * Dialog callback that, on confirm, saves CreateBMIPlanActivity's plan by passing the id of
 * activity.plan as it stands at that moment; cancel does nothing.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class PlanCallback implements DialogCallback {
    PlanCallback(CreateBMIPlanActivity planactivity)
    {
    	activity = planactivity;
    }

    @Override
    public final void onConfirm()
    {
        activity.savePlan(activity.plan.getId());
    }

    @Override
    public final void onCancel()
    {
    }

    final CreateBMIPlanActivity activity;
}
