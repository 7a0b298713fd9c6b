/*
 * Help screen shown before the oximetry part of the base check. It supplies two animated pages
 * with the same title string and one audio entry from audioDir. Next it opens BaseCheckSelectUser
 * with empty extras, with the select-user tip on and help not hidden.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.system.activity.BaseHelpActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 一体机血氧检测帮助界面
 * 
 */
public class BaseCheckHelp extends BaseHelpActivity {
	
	@Override
	protected final void onHelpReady() {
	}
	
	@Override
	protected final String[] getPageLayouts() {
		
		// Two pages, matched by the two entries in getTitles; keep both arrays the same length.
		return new String[] {
				"heart_rate_test1.gif",
				"heart_rate_test2.gif"
		};
	}
	
	@Override
	protected final int[] getTitles() {
		return new int[] {
				R.string.msg_base_check_help_title1,
				R.string.msg_base_check_help_title1
		};
	}
	
	@Override
	protected final Class getNextActivityClass() {
		return BaseCheckSelectUser.class;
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
