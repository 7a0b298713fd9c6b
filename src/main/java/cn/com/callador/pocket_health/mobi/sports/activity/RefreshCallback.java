package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

/**
 * Confirm and cancel both make the same access$500 call, so either way of closing the dialog leads
 * to the same step.
 */
final class RefreshCallback implements DialogCallback {
	RefreshCallback(SportsCalendarActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConfirm() {
		SportsCalendarActivity.access$500(activity);
    }

    @Override
    public final void onCancel() {
    	SportsCalendarActivity.access$500(activity);
    }

    final SportsCalendarActivity activity;
}
