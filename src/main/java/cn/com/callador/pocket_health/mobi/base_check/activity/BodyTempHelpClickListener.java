/*
 * Opens the activity's body temperature help dialog on click, passing null instead of the clicked
 * view.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.view.View;

/**
 * 体温帮助按钮点击监听
 *
 */
final class BodyTempHelpClickListener implements View.OnClickListener {
	private final BodyTempCheckActivity activity;
	
	BodyTempHelpClickListener(BodyTempCheckActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		this.activity.showBodyTempHelpDialog(null);
	}
}
