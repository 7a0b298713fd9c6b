/*
 * Sets up the shared help screen for the intelligence test. It supplies one HTML page, one title,
 * no audio files, an empty extras bundle and an empty ready hook. The next screen is either the
 * test itself or user selection first.
 */
package cn.com.callador.pocket_health.mobi.intelligence.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseHelpActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class IntelligenceHelpActivity extends BaseHelpActivity {

	@Override
	protected final String[] getPageLayouts() {
		return new String[] { "intelligence_help1.htm" };
	}

	@Override
	protected final int[] getTitles() {
		return new int[] { R.string.intelligence_help_sub_title1 };
	}
	
	/**
	 * Seeds the report before the test starts. With a non-zero age and owner_login "1", the guest
	 * user is attached. Otherwise the user is chosen first on the select-user screen.
	 */
	@Override
	protected final Class getNextActivityClass() {
		if(CheckDataHolder.getInstance().getAge() != 0 && 
				"1".equals(getResources().getString(R.string.owner_login))) { 
			// The new record carries only the guest user. The report screen later reads the user
			// id from it.
			CheckRecord r = new CheckRecord();
			r.setUser(CheckDataHolder.getInstance().getGuestUser());
			CheckDataHolder.getInstance().setReport(r);
		} else {
			// 本机数据或非机主模式：先选择测试的用户
			return IntelligenceSelectUserActivity.class;
		}
		return IntelligenceTestActivity.class;
	}

	@Override
	protected final Bundle getNextActivityExtras() {
		// A fresh empty bundle, so the next screen gets no extras from here.
		return new Bundle();
	}

	@Override
	protected final boolean isSelectUserTip() {
		return false;
	}

	@Override
	protected final boolean isCheckHelpHidden() {
		return false;
	}

	@Override
	protected final void onHelpReady() {
	}

	@Override
	protected final String[] getAudioFiles() {
		return null;
	}
}
