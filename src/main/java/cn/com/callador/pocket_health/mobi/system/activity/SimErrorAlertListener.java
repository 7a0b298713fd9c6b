/*
 * Either dialog answer calls finish() on the splash activity, so confirming and cancelling end the
 * same way.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

/**
 * SIM卡运营商不符的提示关闭后：退出程序。
 */
final class SimErrorAlertListener implements DialogCallback {
	final SplashActivity activity;

	SimErrorAlertListener(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		activity.finish();
	}

	@Override
	public final void onCancel() {
		activity.finish();
	}
}
