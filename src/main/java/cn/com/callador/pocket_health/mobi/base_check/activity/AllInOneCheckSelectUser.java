/*
 * User-selection step for the all-in-one check. It allows only anonymous use, shows a tip from a
 * string resource, and hands AllInOneCheckActivity to the base class through refreshUserList.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import cn.com.callador.pocket_health.mobi.bp.activity.BaseBPSelectUserActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class AllInOneCheckSelectUser extends BaseBPSelectUserActivity {

    @Override
    protected final boolean isAnonymousOnly() {
        return true;
    }

    @Override
    protected final String getTipText() {
        return getResources().getString(R.string.msg_base_select_user_help);
    }

    @Override
    protected final boolean supportsAnonymous() {
        return true;
    }

    @Override
    protected final Class refreshUserList() {
        // The base class gets a class here, not a list; AllInOneCheckActivity is what it receives.
        return AllInOneCheckActivity.class;
    }
}
