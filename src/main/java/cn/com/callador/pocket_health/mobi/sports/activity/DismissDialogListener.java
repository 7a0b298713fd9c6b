/*
 * Click listener whose only effect is to dismiss the dialog passed in; it holds the activity
 * reference without using it in this class.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Dialog;
import android.view.View;

final class DismissDialogListener implements android.view.View.OnClickListener
{
    private final Dialog dialog;
	final HaveSportsActivity activity;

    DismissDialogListener(HaveSportsActivity activity, Dialog dialog)
    {
        super();
    	this.activity=activity;
        this.dialog = dialog;
    }

    public final void onClick(View view)
    {
        dialog.dismiss();
    }
}
