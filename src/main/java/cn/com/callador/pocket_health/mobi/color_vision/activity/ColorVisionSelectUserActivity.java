/*
 * Plugs the color vision test into the shared user selection screen. Anonymous testing is allowed
 * but not forced, the title is empty, and the tip text comes from resources. The chosen user
 * continues to ColorVisionTestActivity with no extra arguments.
 */
package cn.com.callador.pocket_health.mobi.color_vision.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.user.activity.UserSelectActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * Activity: ColorVisionSelectUserActivity
 * 
 */
public class ColorVisionSelectUserActivity extends UserSelectActivity {
    
    @Override
    protected final void fillSelectArguments(Bundle bundle) {
        // Nothing to do
    }
    
    @Override
    protected final Class getTargetActivity() {
        return ColorVisionTestActivity.class;
    }
    
    @Override
    protected final boolean supportsAnonymous() {
        return true;
    }
    
    @Override
    protected final boolean isAnonymousOnly() {
        return false;
    }
    
    @Override
    protected final String getTitleText() {
        // An empty string, not null, for no title.
        return "";
    }
    
    @Override
    protected final String getTipText() {
        return getResources().getString(R.string.color_vision_user_select_help); 
    }
    
}
