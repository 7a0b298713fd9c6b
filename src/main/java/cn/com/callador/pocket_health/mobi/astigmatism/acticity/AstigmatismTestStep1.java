/*
 * Defines the first test step, reusing AstigmatismTestStep1_3 and supplying only its sub-title
 * string resource.
 */
package cn.com.callador.pocket_health.mobi.astigmatism.acticity;

import cn.com.callador.pocket_health.mobi_v2_2.R;

public class AstigmatismTestStep1 extends AstigmatismTestStep1_3
{
    @Override
    protected final int getHelpSubTitle()
    {
        return (R.string.astigmatism_help_sub_title2);
    }
}
