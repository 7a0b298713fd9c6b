/*
 * Supplies the settings BaseHelpActivity reads for the baby temperature help: one GIF page, a
 * titles array that repeats one sub-title string twice, and null for audio files.
 * BabyTempCheckActivity is the next screen, with an empty Bundle of extras. The check help stays
 * shown and the user selection tip is on.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.system.activity.BaseHelpActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 宝宝体温
 */
public class BabyTempHelpActivity extends BaseHelpActivity {
    @Override
    public final void onHelpReady() {

    }

    @Override
    protected final String[] getAudioFiles() {
	return null;
    }

    @Override
    public final String[] getPageLayouts() {
	return new String[] { "baby_temp_help.gif" };
    }

    @Override
    public final int[] getTitles() {
	return new int[] { R.string.msg_baby_temp_sub_title,
		R.string.msg_baby_temp_sub_title };
    }

    @Override
    public final Class getNextActivityClass() {
	return BabyTempCheckActivity.class;
    }

    @Override
    public final Bundle getNextActivityExtras() {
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
}
