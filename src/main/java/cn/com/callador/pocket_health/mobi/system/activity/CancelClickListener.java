/*
 * Click handler for a dialog's cancel button: it dismisses and clears the activity's
 * currentDialog, then calls the callback's onCancel. A failed dismiss, including one on a null
 * currentDialog, is only printed, so the callback still runs.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	final CustomDialogActivity activity;
    private final DialogCallback callback;

	CancelClickListener(CustomDialogActivity activity, DialogCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	@Override
    public final void onClick(View view) {
		try {
			activity.currentDialog.dismiss();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		activity.currentDialog = null;
		callback.onCancel();
	}
}
