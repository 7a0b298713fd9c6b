/*
 * Dismisses the dialog held in SportsArrangeActivity.currentDialog without touching the selection,
 * unlike the confirm listener, which closes it only after a successful apply.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;

// 取消却仅仅需要关闭对话框
final class DialogDismissClickListener implements
		View.OnClickListener {
	DialogDismissClickListener(SportsArrangeActivity activity) {
		super();
		this.activity = activity;
	}
	
	public final void onClick(View v) {
		activity.currentDialog.dismiss();
	}
	
	final SportsArrangeActivity activity;
}
