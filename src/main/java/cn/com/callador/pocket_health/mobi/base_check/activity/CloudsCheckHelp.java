/*
 * Help screen for the cloud check: it gives the parent help activity one GIF page with its audio
 * entry and a set of title strings. It then moves on to CloudsCheckSelectUser without extras.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.system.activity.BaseHelpActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 云检测的帮助页面。
 */
public class CloudsCheckHelp extends BaseHelpActivity {

    @Override
    protected final String[] getPageLayouts() {
        return new String[]{"clouds_check_help.gif"};
    }

    @Override
    protected final String[] getAudioFiles() {
        // There is one audio entry, audioDir from the parent, for the single page layout.
        return new String[]{audioDir};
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
    protected final int[] getTitles() {
        return new int[]{
                R.string.msg_clouds_check_help_title1,
                R.string.msg_clouds_check_help_title2,
                R.string.msg_clouds_check_help_title2
        };
    }

    @Override
    protected final Class getNextActivityClass() {
        return CloudsCheckSelectUser.class;
    }

    @Override
    protected final Bundle getNextActivityExtras() {
        // The bundle is left empty, so the next screen receives no extras from here.
        Bundle extras = new Bundle();
        return extras;
    }

    @Override
    protected final void onHelpReady() {
    }
}
