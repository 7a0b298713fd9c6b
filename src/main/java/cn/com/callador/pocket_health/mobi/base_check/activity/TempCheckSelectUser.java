/*
 * User-selection screen for the body-temperature check that leads to BodyTempCheckActivity,
 * accepts anonymous use only, adds no selection arguments, supplies no title and shows a help tip
 * from resources.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.user.activity.UserSelectActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 体温检测选择使用者
 */
public class TempCheckSelectUser extends UserSelectActivity {

	@Override
	protected final Class getTargetActivity() {
		return BodyTempCheckActivity.class;
	}

	@Override
	protected final boolean supportsAnonymous() {
		return true;
	}

	@Override
	protected final void fillSelectArguments(Bundle arguments) {
	}

	@Override
	protected final boolean isAnonymousOnly() {
		return true;
	}

	@Override
	protected final String getTitleText() {
		return null;
	}

	@Override
	protected final String getTipText() {
		return this.getResources().getString(R.string.msg_base_select_user_help);
	}

}
