/*
 * Click listener that only dismisses the dialog it was built with; it stores the activity
 * reference but never reads it.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Dialog;
import android.view.View;

final class CancelDialogListener
        implements android.view.View.OnClickListener {

	private final Dialog dialog;
	final HaveSportsActivity activity;

	CancelDialogListener(HaveSportsActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	public final void onClick(View view) {
		dialog.dismiss();
	}
}
