/*
 * Fills in TempCheckHelpActivity for emv temperature: one emv_temp.gif page, the emv sub-title,
 * EmvTempCheckActivity as the next screen, and EmvTempTypeConfigActivity as the type screen.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import cn.com.callador.pocket_health.mobi_v2_2.R;

public class EmvTempHelpActivity extends TempCheckHelpActivity {

    @Override
    protected final String[] getPageTitles() {
	return new String[] { "emv_temp.gif" };
    }

    @Override
    protected final String getSubtitle() {
	return getResources().getString(R.string.msg_emv_temp_sub_title);
    }

    @Override
    protected final Class getNextActivityClass() {
	return EmvTempCheckActivity.class;
    }

    @Override
    protected final Class getTypeActivityClass() {
	return EmvTempTypeConfigActivity.class;
    }
}
