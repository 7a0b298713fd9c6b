package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Dialog;
import android.view.View;

/**
 * Resets the record and then closes the confirmation dialog.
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
        // The reset runs before dismiss, so the dialog stays up until the reset returns.
        activity.resetRecord();
        dialog.dismiss();
    }
}
