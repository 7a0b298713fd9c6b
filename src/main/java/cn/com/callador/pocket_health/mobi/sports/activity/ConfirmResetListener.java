package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Dialog;
import android.view.View;

/**
 * Starts the warm-up heart-rate check and then closes the confirmation dialog.
 */
final class ConfirmResetListener implements android.view.View.OnClickListener
{
    final HaveSportsActivity activity;
    private final Dialog dialog;

    ConfirmResetListener(HaveSportsActivity activity, Dialog dialog)
    {
        super();
    	this.activity=activity;
        this.dialog = dialog;
    }

    public final void onClick(View view)
    {
        // The check starts before dismiss, so the dialog stays up until it returns.
        HaveSportsActivity.startWarmUpHeartRateCheck(activity);
        dialog.dismiss();
    }
}
