/*
 * Confirming the save prompt calls the owner screen's btnOK_onClick with both flags true;
 * cancelling changes nothing.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class OwnerSaveCallback implements DialogCallback {
	final OwnerUserActivity activity;
	OwnerSaveCallback(OwnerUserActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onConfirm() {
		activity.btnOK_onClick(true, true);
	}
	@Override
	public final void onCancel() {
	}
}
