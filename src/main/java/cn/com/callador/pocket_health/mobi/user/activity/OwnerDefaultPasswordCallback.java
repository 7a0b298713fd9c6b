/*
 * Confirming puts the default password string into the owner screen's password field and then
 * calls btnOK_onClick(true, false). The field is filled first, so the value is already in place
 * when that call runs.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class OwnerDefaultPasswordCallback implements DialogCallback {
	final OwnerUserActivity activity;
	OwnerDefaultPasswordCallback(OwnerUserActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onConfirm() {
		TextView txtPassword = (TextView) activity.findViewById(R.id.txtPassword);
		txtPassword.setText(activity.getResources().getString(R.string.default_user_password));
		activity.btnOK_onClick(true, false);
	}
	@Override
	public final void onCancel() {
	}
}
