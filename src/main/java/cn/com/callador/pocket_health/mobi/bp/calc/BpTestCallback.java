/*
 * A dialog callback that sends the user home whichever way the message is closed: confirm and
 * cancel both call the activity's btnHome_onClick with a null view.
 */
package cn.com.callador.pocket_health.mobi.bp.calc;

import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class BpTestCallback implements DialogCallback {
	BpTestCallback(BpTestStatus bpTestStatus, BaseActivity activity) {
		this.owner = bpTestStatus;
		this.activity = activity;
	}

	final BpTestStatus owner;
	private final BaseActivity activity;
	@Override
	public final void onConfirm() {
		this.activity.btnHome_onClick(null);
	}
	@Override
	public final void onCancel() {
		onConfirm();
	}
}
