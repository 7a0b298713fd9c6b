/*
 * Configures the shared help screen for the sports guide. BaseHelpActivity gets one GIF page,
 * three title strings and an audio list holding only the inherited audioDir. After help it moves
 * on to SportsGuideSelectUserActivity with an empty extras bundle, and both begin buttons are
 * relabelled once help is ready.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.system.activity.BaseHelpActivity;
import cn.com.callador.pocket_health.mobi.widget.IconButton;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class SportsGuideHelpActivity extends BaseHelpActivity {

    private static final String[] PAGE_LAYOUTS = new String[] { "sports_guide.gif" };

    private static final int[] PAGE_TITLES = new int[] { R.string.sub_title_sports_guide_help1,
            R.string.sub_title_sports_guide_help2, R.string.sub_title_sports_guide_help3 };

    @Override
    protected final int[] getTitles() {
        return PAGE_TITLES;
    }

    @Override
    protected final String[] getPageLayouts() {
        return PAGE_LAYOUTS;
    }

    @Override
    protected final String[] getAudioFiles() {
        return new String[] { audioDir };
    }

    /**
     * Both the normal and the gray variant of the begin button get the sports label, so the text
     * reads the same whichever one is visible.
     */
    @Override
    protected final void onHelpReady() {
        IconButton btnBegin = (IconButton) findViewById(R.id.btnHelpBegin);
        btnBegin.setTextRes(R.string.btn_sports_begin);
        btnBegin = (IconButton) findViewById(R.id.btnHelpBeginGray);
        btnBegin.setTextRes(R.string.btn_sports_begin);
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
    protected final Class getNextActivityClass() {
        return SportsGuideSelectUserActivity.class;
    }

    @Override
    protected final Bundle getNextActivityExtras() {
        Bundle bundle = new Bundle();
        return bundle;
    }

}
