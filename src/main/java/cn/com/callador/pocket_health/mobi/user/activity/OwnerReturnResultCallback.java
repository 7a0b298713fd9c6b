/*
 * Confirming first handles any result the caller asked for with isForResult. If a user is being
 * edited, the caller gets that user's login name and the trimmed password field as an OK result,
 * and the user is stored as the guest user. With no user being edited, the result is CANCELED. In
 * every case the screen then leaves through btnBack_onClick.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class OwnerReturnResultCallback implements DialogCallback {
	final OwnerUserActivity activity;
	OwnerReturnResultCallback(OwnerUserActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onConfirm() {
		if (activity.getIntent().getExtras().getBoolean("isForResult")) {
			// 返回选择用户信息成功
			Intent intent = new Intent();
			if (activity.editingUser != null) {
				
				TextView txtPassword = (TextView) activity.findViewById(R.id.txtPassword);
				// Surrounding spaces are dropped, so "  abc " comes back as "abc".
				String password = txtPassword.getText().toString().trim();
				intent.putExtra("loginName", activity.editingUser.getLoginName());
				intent.putExtra("loginPassword", password);
				CheckDataHolder.getInstance().setGuestUser(activity.editingUser);
				activity.setResult(Activity.RESULT_OK, intent);
			} else {
				activity.setResult(Activity.RESULT_CANCELED, intent);
			}
		}
		activity.btnBack_onClick(null);
	}
	@Override
	public final void onCancel() {
	}
}
