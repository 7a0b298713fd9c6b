/*
 * Supplies the body-temperature guide to BaseHelpActivity: one audio entry, three titles and three
 * GIF pages, then it moves on to TempCheckSelectUser with empty extras. The user-selection tip is
 * shown and the check help stays visible.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.system.activity.BaseHelpActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 体温检测测量操作引导窗口
 */
public class BodyTempHelpActivity extends BaseHelpActivity {

	@Override
	protected final boolean isCheckHelpHidden() {
		return false;
	}

	@Override
	protected final boolean isSelectUserTip() {
		return true;
	}

	/**
	 * 需要播放的引导音频
	 */
	@Override
	protected final String[] getAudioFiles() {
		String[] audios = {
				audioDir
				};
		return audios;
	}

	/**
	 * 引导页标题
	 */
	@Override
	protected final int[] getTitles() {
		// The third page reuses the second page's title string.
		int[] result = {
				R.string.msg_body_temp_check_help_title1,
				R.string.msg_body_temp_check_help_title2,
				R.string.msg_body_temp_check_help_title2
		};
		return result;
	}

	/**
	 * 引导页图片
	 */
	@Override
	protected final String[] getPageLayouts() {
		// Pages pair by index with the titles from getTitles.
		String ch = "temperature_test1.gif";
		String ch2 = "temperature_test2.gif";
		String ch3 = "temperature_test3.gif";
		String[] result = {
				ch,
				ch2,
				ch3
		};
		return result;
	}

	@Override
	protected final Class getNextActivityClass() {
		return TempCheckSelectUser.class;
	}

	@Override
	protected final Bundle getNextActivityExtras() {
		return new Bundle();
	}

	@Override
	protected final void onHelpReady() {
	}

}
