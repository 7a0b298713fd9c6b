/*
 * Help screen shown before an all-in-one check. It supplies three animated pages with the same
 * title string, one audio entry taken from the inherited audioDir, and the user-selection step to
 * open next. The base class presumably drives paging and navigation from these values.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.system.activity.BaseHelpActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 一体机检测帮助界面
 * 
 */
public class AllInOneCheckHelp extends BaseHelpActivity {
	
	@Override
	protected final void onHelpReady() {
	}
	
	@Override
	protected final String[] getPageLayouts() {
		
		// Three page names; getTitles returns three entries to match, so a page added here needs a
		// title added there.
		return new String[] {
				"all_in_one_check.gif",
				"bp_testing.gif",
				"temperature_test1.gif"
		};
	}
	
	@Override
	protected final int[] getTitles() {
		return new int[] {
				R.string.all_in_one_check_help_tip,
				R.string.all_in_one_check_help_tip,
				R.string.all_in_one_check_help_tip
		};
	}
	
	@Override
	protected final Class getNextActivityClass() {
		// When help ends, control goes to AllInOneCheckSelectUser with the empty extras from
		// getNextActivityExtras.
		return AllInOneCheckSelectUser.class;
	}
	
	@Override
	protected final Bundle getNextActivityExtras() {
		return new Bundle();
	}
	
	@Override
	protected final boolean isSelectUserTip() {
		return true;
	}
	
	@Override
	protected final boolean isCheckHelpHidden() {
		return false;
	}
	
	@Override
	protected final String[] getAudioFiles() {
		return new String[] { audioDir };
	}
}
