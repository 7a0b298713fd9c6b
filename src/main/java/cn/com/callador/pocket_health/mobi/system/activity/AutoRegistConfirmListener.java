/*
 * Confirm calls the static registration routine with the splash activity. Cancel posts message 3
 * to its handler.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

/**
 * 手机号未注册：确定后自动注册主用户，取消则回到登录框。
 */
final class AutoRegistConfirmListener implements DialogCallback {
	final SplashActivity activity;

	AutoRegistConfirmListener(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		SplashActivity.autoRegistOwnerUser(activity);
	}

	@Override
	public final void onCancel() {
		activity.handler.sendEmptyMessage(3);
	}
}
