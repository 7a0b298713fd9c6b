/*
 * Configures the color vision help screen for its base class: one help page with one title and no
 * audio, then picks the screen that follows. Before leaving, getNextActivityClass either routes to
 * user selection or installs a new CheckRecord for the guest user in CheckDataHolder, which
 * ColorVisionReportActivity later reads to find the user id.
 */
package cn.com.callador.pocket_health.mobi.color_vision.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseHelpActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * Activity: ColorVisionHelpActivity
 * 
 */
public class ColorVisionHelpActivity extends BaseHelpActivity {
    
    @Override
    protected final String[] getPageLayouts() {
        return new String[] { "color_vision_help1.htm"};
    }
    
    @Override
    protected final int[] getTitles() {
        return new int[] { R.string.color_vision_help_sub_title1 };
    }
    
    @Override
    protected final String[] getAudioFiles() {
        // Null rather than an empty array, since this help has no audio tracks.
        return null;
    }
    
    @Override
    protected final void onHelpReady() {
        // Nothing to do
    }
    
    @Override
    protected final boolean isSelectUserTip() {
        return false;
    }
    
    @Override
    protected final boolean isCheckHelpHidden() {
        return false;
    }
    
    /**
     * Installs a fresh report before the test starts. When getAge() is 0 or owner_login is not
     * "1", the user is chosen first on the select-user screen. Otherwise the guest user is attached.
     */
    @Override
    protected final Class getNextActivityClass() {
        
        if (CheckDataHolder.getInstance().getAge() == 0 || !"1".equals(getResources().getString(R.string.owner_login))) {
            // 本机数据或非机主模式：先选择测试的用户
            return ColorVisionSelectUserActivity.class;
        } else {
            // The report has to be in place before ColorVisionTestActivity starts, because the
            // report screen later reads the user id from CheckDataHolder's report.
            CheckRecord record = new CheckRecord();
            record.setUser(CheckDataHolder.getInstance().getGuestUser());
            CheckDataHolder.getInstance().setReport(record);
        }
        
        return ColorVisionTestActivity.class;
    }
    
    @Override
    protected final Bundle getNextActivityExtras() {
        // An empty bundle, since the test screen takes no extras from here.
        Bundle bundle = new Bundle();
        return bundle;
    }
}
