/*
 * On a dialog cancel this only clears the activity's currentDialog, so the dialog is no longer
 * treated as open; no callback runs.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
    final CustomDialogActivity activity;

    DismissCancelListener(CustomDialogActivity activity) {
        this.activity = activity;
    }

	@Override
    public final void onCancel(DialogInterface dialog) {
		activity.currentDialog = null;
	}
}
