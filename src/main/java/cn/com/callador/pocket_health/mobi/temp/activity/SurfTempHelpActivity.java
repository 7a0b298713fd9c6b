/*
 * Fills in TempCheckHelpActivity for surf temperature: one surf_temp.gif page, the surf sub-title,
 * SurfTempCheckActivity as the next screen, and SurfTempTypeConfigActivity as the type screen.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 体表温度
 */
public class SurfTempHelpActivity extends TempCheckHelpActivity {

    @Override
    protected final String[] getPageTitles() {
	return new String[] { "surf_temp.gif" };
    }

    @Override
    protected final String getSubtitle() {
	return getResources().getString(R.string.msg_surf_temp_sub_title);
    }

    @Override
    protected final Class getNextActivityClass() {
	return SurfTempCheckActivity.class;
    }

    @Override
    protected final Class getTypeActivityClass() {
	return SurfTempTypeConfigActivity.class;
    }

}
