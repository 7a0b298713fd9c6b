/*
 * Configures the shared user picker for the astigmatism test. The chosen user leads to
 * AstigmatismTestStep1 with astigmatism_step 1; an anonymous choice is allowed but not forced. The
 * screen has an empty title and shows a help tip from resources.
 */
package cn.com.callador.pocket_health.mobi.astigmatism.acticity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.user.activity.UserSelectActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class AstigmatismSelectUserActivity extends UserSelectActivity
{
    @Override
    protected final void fillSelectArguments(Bundle resultArgs)
    {
        resultArgs.putInt("astigmatism_step", 1);
    }

    @Override
    protected final Class getTargetActivity()
    {
        return (AstigmatismTestStep1.class);
    }

    @Override
    protected final boolean supportsAnonymous()
    {
        return true;
    }

    @Override
    protected final String getTipText()
    {
        return getResources().getString(R.string.astigmatism_user_select_help);
    }

    @Override
    protected final String getTitleText()
    {
        return "";
    }

    @Override
    protected final boolean isAnonymousOnly()
    {
        return false;
    }
}
