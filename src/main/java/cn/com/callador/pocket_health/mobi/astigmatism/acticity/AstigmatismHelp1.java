/*
 * Configures the first help page shown before the astigmatism test: one HTML page, one title, no
 * audio, and the choice of the next screen. Leaving the page either sends the user to
 * AstigmatismSelectUserActivity, or builds a guest CheckRecord and goes straight to
 * AstigmatismTestStep1, passing astigmatism_step 1 as an extra.
 */
package cn.com.callador.pocket_health.mobi.astigmatism.acticity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseHelpActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class AstigmatismHelp1 extends BaseHelpActivity
{
    @Override
    protected final void onHelpReady()
    {
    }

    @Override
    protected final String[] getPageLayouts()
    {
        return (new String[]
        {
            "astigmatism_help1.htm"
        });
    }

    @Override
    protected final int[] getTitles()
    {
        return (new int[]
            {
                R.string.astigmatism_help_sub_title1
            });
        }

        @Override
        protected final Class getNextActivityClass()
                {
                    // User selection is skipped only when both tests fail: getAge() must be
                    // nonzero and the owner_login string must equal "1". For example, getAge() 2
                    // with owner_login "1" goes directly to the test.
                    if ((CheckDataHolder.getInstance().getAge() == 0) || !"1".equals(getResources().getString(R.string.owner_login)))
                    {
            // 本机数据或非机主模式：先选择测试的用户
            return (AstigmatismSelectUserActivity.class);
            }
            else
                {
                    // AstigmatismReport later reads getReport().getUser() from CheckDataHolder, so
                    // this record has to be stored before the test starts.
                    CheckRecord checkRecord = new CheckRecord();
                    checkRecord.setUser(CheckDataHolder.getInstance()
                        .getGuestUser());
                    CheckDataHolder.getInstance().setReport(checkRecord);
                    }
                    return (AstigmatismTestStep1.class);
                    }

                    @Override
                    protected final boolean isCheckHelpHidden()
                    {
        return (false);
    }

    @Override
    protected final boolean isSelectUserTip()
    {
        return (false);
    }

  

    @Override
    protected final Bundle getNextActivityExtras()
            {
                Bundle bundle = new Bundle();
                bundle.putInt("astigmatism_step", 1);
                return bundle;
                }

                @Override
                protected final String[] getAudioFiles()
                {
        return null;
    }
 
}
