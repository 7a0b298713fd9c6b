/*
 * Handles the confirm button of a leave dialog for HaveSportsActivity and picks the exit route
 * from the tag on the stop-timer button. A "returnToHome" tag runs the home handler, a
 * "returnToAndroidDesktop" tag opens the Android home screen, and any other tag runs the back
 * handler.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.content.Intent;
import android.widget.Button;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class BackKeyCallback
        implements DialogCallback {

	BackKeyCallback(HaveSportsActivity ac) {
		activity=ac;
	}

	@Override
	public final void onConfirm() {
		Button button = (Button) activity.findViewById(R.id.btnStepStopTimmer);
		// The tag is reset before leaving, so a later confirm with no new tag takes the back
		// route.
		if ("returnToHome".equals(button.getTag())) {
			button.setTag("");
			activity.btnHome_onClick(null);
		} else if ("returnToAndroidDesktop".equals(button.getTag())) {
			button.setTag("");
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.HOME");
			activity.startActivity(intent);
		} else {
			activity.btnBack_onClick(null);
		}
    }

    final HaveSportsActivity activity;

	@Override
	public final void onCancel() {
	}
}
