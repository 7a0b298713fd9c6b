/*
 * Clears activity.currentDialog first, then finishes the splash activity.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.DialogInterface;

/**
 * 登录框被取消（返回键）：关闭程序。
 */
final class LoginDialogCancelListener implements DialogInterface.OnCancelListener {
	final SplashActivity activity;

	LoginDialogCancelListener(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.currentDialog = null;
		activity.finish();
	}
}
