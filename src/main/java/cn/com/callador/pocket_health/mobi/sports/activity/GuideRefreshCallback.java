/*
 * Dialog callback that ties a confirmation dialog to SportsGuideMainActivity.deleteCurrentPlan,
 * acting on whatever plan the activity treats as current when confirm is pressed.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class GuideRefreshCallback implements DialogCallback {
    GuideRefreshCallback(SportsGuideMainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Only confirm deletes the plan. Cancelling leaves the screen unchanged.
     */
    @Override
    public final void onConfirm()
    {
    	activity.deleteCurrentPlan();
    }

    @Override
    public final void onCancel()
    {
    }

    final SportsGuideMainActivity activity;
}
