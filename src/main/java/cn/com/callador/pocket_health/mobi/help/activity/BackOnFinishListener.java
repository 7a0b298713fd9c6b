/*
 * Dialog callback that, on confirm, runs the message board's back handler with a null view;
 * cancelling does nothing.
 */
package cn.com.callador.pocket_health.mobi.help.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class BackOnFinishListener implements DialogCallback {

	final MessageBoardActivity activity;
	
	BackOnFinishListener(MessageBoardActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onConfirm() {
		activity.btnBack_onClick(null);
	}
	
	@Override
	public void onCancel() {
	
	}
}
