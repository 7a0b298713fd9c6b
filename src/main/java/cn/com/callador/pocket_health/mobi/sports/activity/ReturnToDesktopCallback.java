/*
 * Dialog callback whose confirm tags the stop-timer button with the desktop route and runs its
 * click handler, so the route can be read later from the tag, as BackKeyCallback does. Cancel
 * dismisses the stop dialog.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.widget.Button;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class ReturnToDesktopCallback
        implements DialogCallback {

	ReturnToDesktopCallback(HaveSportsActivity ac) {
		activity=ac;
	}

	@Override
	public final void onConfirm() {
		Button button = (Button) activity.findViewById(R.id.btnStepStopTimmer);
		button.setTag("returnToAndroidDesktop");
		activity.btnStepStopTimmer_onClick(button);
        
	}

	final HaveSportsActivity activity;

	@Override
	public final void onCancel() {
		HaveSportsActivity.dismissStopDialog();
	}
}
