/*
 * Configures the inherited user-selection screen for the base check: it runs in anonymous-only
 * mode with anonymous support, shows a help tip from resources with no title text, adds no extra
 * arguments and opens BaseCheckMonitor after selection.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.user.activity.UserSelectActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class BaseCheckSelectUser extends UserSelectActivity {

    @Override
    protected final boolean isAnonymousOnly() {
        return true;
    }

    @Override
    protected final String getTipText() {
        return getResources().getString(R.string.msg_base_select_user_help);
    }

    @Override
    public final Class getTargetActivity() {
        return BaseCheckMonitor.class;
    }

    @Override
    protected final void fillSelectArguments(Bundle args) {
    }

    @Override
    protected final String getTitleText() {
        return null;
    }

    @Override
    protected final boolean supportsAnonymous() {
        return true;
    }

}
