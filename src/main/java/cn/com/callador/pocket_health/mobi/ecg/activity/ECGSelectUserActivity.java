/*
 * Configures UserSelectActivity for the ECG test. A chosen user, or an anonymous one, since
 * anonymous is allowed but not the only choice, moves on to ECGTestActivity. No extra arguments
 * are added, the title is empty and the tip text comes from ecg_select_user_tip.
 */
package cn.com.callador.pocket_health.mobi.ecg.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.user.activity.UserSelectActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 心电测试用户选择
 */
public class ECGSelectUserActivity extends UserSelectActivity {
	@Override
	protected final void fillSelectArguments(Bundle bundle) {

	}

	@Override
	protected final Class getTargetActivity() {
		return ECGTestActivity.class;
	}

	@Override
	protected final boolean supportsAnonymous() {
		return true;
	}

	@Override
	protected final String getTipText() {
		return getString(R.string.ecg_select_user_tip);
	}

	@Override
	protected final String getTitleText() {
		return "";
	}

	@Override
	protected final boolean isAnonymousOnly() {
		return false;
	}
}
