/*
 * Applies the sport chosen in SportsArrangeActivity's dialog and closes that dialog only when the
 * apply succeeds.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;

final class DialogConfirmClickListener implements
		View.OnClickListener {
	// 构造函数
	DialogConfirmClickListener(SportsArrangeActivity activity) {
		super();
		this.activity = activity;
	}

	// 在确认的情形下通过applySelectedSport()应用设置
	public final void onClick(View v) {
		// On false the dialog stays open with its current choices.
		if (activity.applySelectedSport()) {
			activity.currentDialog.dismiss();
		}
	}
	
	final SportsArrangeActivity activity;

}
