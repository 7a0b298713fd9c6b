package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class GuideRefreshCallback implements DialogCallback {
    GuideRefreshCallback(SportsGuideMainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Only confirm runs access$800. Cancelling leaves the screen unchanged.
     */
    @Override
    public final void onConfirm()
    {
    	SportsGuideMainActivity.access$800(activity);
    }

    @Override
    public final void onCancel()
    {
    }

    final SportsGuideMainActivity activity;
}
