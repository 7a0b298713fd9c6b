package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

/**
 * Confirm and cancel both make the same returnSelectedCell call, so either way of closing the dialog leads
 * to the same step.
 */
final class RefreshCallback implements DialogCallback {
	RefreshCallback(SportsCalendarActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConfirm() {
		SportsCalendarActivity.returnSelectedCell(activity);
    }

    @Override
    public final void onCancel() {
    	SportsCalendarActivity.returnSelectedCell(activity);
    }

    final SportsCalendarActivity activity;
}
