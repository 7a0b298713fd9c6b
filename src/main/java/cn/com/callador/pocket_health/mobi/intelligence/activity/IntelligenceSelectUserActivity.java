/*
 * Sets up the shared user picker for the intelligence test. Anonymous users are allowed but not
 * required, and the picked user leads on to the test screen. It shows a help tip and an empty
 * title, and adds no extra arguments.
 */
package cn.com.callador.pocket_health.mobi.intelligence.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.user.activity.UserSelectActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class IntelligenceSelectUserActivity extends UserSelectActivity {

	@Override
	protected final boolean supportsAnonymous() {
		return true;
	}

	@Override
	protected final boolean isAnonymousOnly() {
		return false;
	}

	@Override
	protected final Class getTargetActivity() {
		return IntelligenceTestActivity.class;
	}

	@Override
	protected final String getTipText() {
		return getResources().getString(R.string.intelligence_user_select_help);
	}

	@Override
	protected final String getTitleText() {
		return "";
	}

	@Override
	protected final void fillSelectArguments(Bundle args) {
	}
}
