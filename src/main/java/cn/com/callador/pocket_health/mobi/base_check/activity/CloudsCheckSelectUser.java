/*
 * Configures the user picker for the cloud check: it answers true to both anonymous flags, shows
 * the base help tip, gives no title, adds no arguments, and targets CloudsCheckMonitor.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.user.activity.UserSelectActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class CloudsCheckSelectUser extends UserSelectActivity {

	@Override
	protected final void fillSelectArguments(final Bundle arguments) {
		// do nothing
	}

	@Override
	protected final String getTipText() {
		return getResources().getString(R.string.msg_base_select_user_help);
	}

	@Override
	protected final String getTitleText() {
		// A null title is returned, leaving its handling to the base activity.
		return null;
	}

	@Override
	protected final Class getTargetActivity() {
		return CloudsCheckMonitor.class;
	}

	@Override
	protected final boolean isAnonymousOnly() {
		return true;
	}

	@Override
	protected final boolean supportsAnonymous() {
		return true;
	}

}
