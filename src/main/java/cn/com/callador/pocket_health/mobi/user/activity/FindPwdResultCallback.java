/*
 * When the find-password dialog is confirmed, the login name and password typed into the owning
 * screen go back to its caller as an OK result, and the screen closes; cancelling does nothing.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class FindPwdResultCallback implements DialogCallback {
	final UserFindPwdActivity activity;
	FindPwdResultCallback(UserFindPwdActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onConfirm() {
		Intent intent = new Intent();
		TextView txtLoginName = (TextView) activity.findViewById(R.id.txtLoginName);
		TextView txtPassword = (TextView) activity.findViewById(R.id.txtPassword);
		// Both values are read from the text fields at confirm time, so the caller gets whatever
		// they hold then, even empty text.
		intent.putExtra("loginName", txtLoginName.getText().toString());
		intent.putExtra("password", txtPassword.getText().toString());
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
	@Override
	public final void onCancel() {
	}
}
