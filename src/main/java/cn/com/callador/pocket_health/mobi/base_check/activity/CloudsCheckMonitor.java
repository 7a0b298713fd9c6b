/*
 * Monitor screen for the cloud check, built on BaseCheckMonitor. It labels the parent's check
 * status "clouds_check", adds 2 to the parent's Bluetooth flags and uses its own layout. At init
 * it routes volume keys to the music stream, gives the wave chart a 1.5 layout weight and builds a
 * two-tab page. Results go to CloudsCheckReport.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.media.AudioManager;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckStatus;
import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 云检测的监测页面
 */
public class CloudsCheckMonitor
        extends BaseCheckMonitor {

    @Override
    protected final CheckStatus getCheckStatus() {
        // The parent may return null, so the label is set only on a non-null status.
        CheckStatus checkStatus = super.getCheckStatus();
        if (checkStatus != null) {
            checkStatus.setLabel("clouds_check");
        }

        return checkStatus;
    }

    @Override
    protected final int getBtFlags() {
        return super.getBtFlags() + 2;
    }


    @Override
    protected final int getLayoutId() {
        return R.layout.clouds_check_monitor;
    }


    @Override
    protected final void onInit() {
        super.onInit();

        // While this screen is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /*
         * 调整波形图的布局权重
         */
        ((LinearLayout) findViewById(R.id.vw_health_chart_wave_form)).setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, 0, 1.5f));
        // The two tabs take 0.48 each, 0.96 in total, the same total the report screen splits
        // evenly.
        float[] weights = new float[]{0.48f, 0.48f};
        CommonTabPage tabPage = (CommonTabPage) findViewById(R.id.vw_clouds_check_tab_page);
        // The frame argument is null, so the tab page has no content container here; the listener
        // handles tab changes.
        tabPage.setTabs(getResources().getStringArray(R.array.clouds_check_tabs), weights, null);
        tabPage.setListener(new CloudsMonitorTabListener(this));
    }

    @Override
    protected final String getHelpText() {
        return getResources().getString(R.string.msg_bt_init_tip_all);
    }

    @Override
    protected final Class getReportClass() {
        return CloudsCheckReport.class;
    }

}
