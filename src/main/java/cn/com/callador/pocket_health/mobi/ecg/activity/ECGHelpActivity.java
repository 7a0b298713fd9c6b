/*
 * Supplies the ECG test guide's content to BaseHelpActivity: three GIF pages with three matching
 * title strings, and one audio entry, audioDir. The guide then hands off to ECGSelectUserActivity
 * with an empty Bundle. The hidden-check flag is off and the select-user tip is on.
 */
package cn.com.callador.pocket_health.mobi.ecg.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.system.activity.BaseHelpActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 心电测试指导
 */
public class ECGHelpActivity extends BaseHelpActivity {
	@Override
	protected final void onHelpReady() {
	}

	@Override
	protected final String[] getPageLayouts() {
		// This array and getTitles each hold three entries, in the same page order.
		String[] layouts = { "bp_testing.gif", "bp_testing2.gif","bp_testing3.gif" };
		return layouts;
	}

	@Override
	protected final int[] getTitles() {
		int[] titles = { R.string.ecg_help_sub_title1,
				R.string.ecg_help_sub_title2,R.string.ecg_help_sub_title3 };
		return titles;
	}
	
	@Override
	protected final Class getNextActivityClass() {
		return ECGSelectUserActivity.class;
	}

	@Override
	protected final Bundle getNextActivityExtras() {
		Bundle bundle = new Bundle();
		return bundle;
	}

	@Override
	protected final boolean isCheckHelpHidden() {
		return false;
	}

	@Override
	protected final boolean isSelectUserTip() {
		return true;
	}
	
	@Override
	protected final String[] getAudioFiles() {
		return new String[] { audioDir };
	}
}
