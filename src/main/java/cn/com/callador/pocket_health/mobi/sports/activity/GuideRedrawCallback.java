/*
 * Dialog callback that reloads the plan data of SportsGuideMainActivity on confirm and leaves
 * everything as it is on cancel.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class GuideRedrawCallback implements DialogCallback {
    GuideRedrawCallback(SportsGuideMainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onConfirm()
    {
        activity.loadPlanData();
    }

    @Override
    public final void onCancel()
    {
    }

    final SportsGuideMainActivity activity;
}
