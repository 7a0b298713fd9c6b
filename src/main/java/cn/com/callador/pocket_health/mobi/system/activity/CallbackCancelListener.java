/*
 * When the dialog is cancelled, this calls the wrapped callback's onCancel and then clears the
 * activity's currentDialog, so the dialog is no longer treated as open.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.DialogInterface;

final class CallbackCancelListener implements DialogInterface.OnCancelListener {
	final CustomDialogActivity activity;
    private final DialogCallback callback;

	CallbackCancelListener(CustomDialogActivity activity,
			DialogCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	@Override
    public final void onCancel(DialogInterface dialog) {
		callback.onCancel();
		activity.currentDialog = null;

	}
}
