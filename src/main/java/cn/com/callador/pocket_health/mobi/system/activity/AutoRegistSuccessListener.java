/*
 * Confirm and cancel run the same steps, so the flow goes on however the notice is closed. The
 * credentials are saved first.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

/**
 * 自动注册成功提示关闭后：保存登录信息并进入主页面。
 */
final class AutoRegistSuccessListener implements DialogCallback {
	final SplashActivity activity;

	AutoRegistSuccessListener(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		activity.saveLoginCredentials();
		activity.enterMainScreen();
	}

	@Override
	public final void onCancel() {
		onConfirm();
	}
}
