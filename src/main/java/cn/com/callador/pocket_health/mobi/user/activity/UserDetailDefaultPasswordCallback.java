/*
 * Confirming fills both password fields, the entry and its repeat, with the default password
 * string and then calls btnOK_onClick(true, false). Both fields are set first, so the values are
 * in place when that call runs.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class UserDetailDefaultPasswordCallback implements DialogCallback {
	final UserDetailActivity activity;
	UserDetailDefaultPasswordCallback(UserDetailActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onConfirm() {
		TextView txtPassword = (TextView) activity.findViewById(R.id.txtPassword);
		txtPassword.setText(activity.getResources().getString(R.string.default_user_password));
		TextView txtPassword2 = (TextView) activity.findViewById(R.id.txtPassword2);
		txtPassword2.setText(activity.getResources().getString(R.string.default_user_password));
		activity.btnOK_onClick(true, false);
	}
	@Override
	public final void onCancel() {
	}
}
