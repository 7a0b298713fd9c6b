/*
 * Confirm and cancel do the same thing: clear the guest user in CheckDataHolder, then open
 * SplashActivity with resetOwnerLogin set.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

/**
 * 主用户已删除：回到启动页重新登录。
 */
final class OwnerDeletedCallback implements DialogCallback {
	final SystemSettingActivity activity;

	OwnerDeletedCallback(SystemSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		// The user is cleared first, so later reads of the holder see no user.
		CheckDataHolder.getInstance().setGuestUser(null);
		Bundle bundle = new Bundle();
		bundle.putBoolean("resetOwnerLogin", true);
		activity.navigate(SplashActivity.class, bundle);
	}

	@Override
	public final void onCancel() {
		onConfirm();
	}
}
