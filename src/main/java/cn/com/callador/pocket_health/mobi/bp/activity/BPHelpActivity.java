/*
 * Configures the shared help screen for BP testing: three GIF pages with titles paired by
 * position, one audio entry taken from the base class's audioDir, and BPSelectUserActivity opened
 * next with empty extras.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.system.activity.BaseHelpActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class BPHelpActivity extends BaseHelpActivity {

	@Override
	protected final String[] getPageLayouts() {
		// Page images and getTitles entries are matched by index, so both arrays must keep the
		// same length.
		return new String[]{"bp_testing.gif", "bp_testing2.gif", "bp_testing3.gif"};
	}

	@Override
	protected final Class getNextActivityClass() {
		return BPSelectUserActivity.class;
	}

	@Override
	protected final Bundle getNextActivityExtras() {
		return new Bundle();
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
		return new String[]{audioDir};
	}

	@Override
	protected final int[] getTitles() {
		return new int[]{R.string.bp_help_title1, R.string.bp_help_title2, R.string.bp_help_title3};
	}

	@Override
	protected final void onHelpReady() {
	}
}
