/*
 * Base for blood pressure history reports that hides the two common title texts and puts in a
 * two-tab strip, grid and line chart, switched by a BPReportGridSwitchListener.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.view.View;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public abstract class BPHistoryReportBaseActivity extends BPReportBaseActivity {
    protected final void initTabPage(int tabInfo) {
        findViewById(R.id.txtCommonTitle1).setVisibility(View.GONE);
        findViewById(R.id.txtCommonTitle2).setVisibility(View.GONE);
        LinearLayout vwSelectedTab = (LinearLayout)findViewById(R.id.vw_paged_title);
        CommonTabPage vwTabs = new CommonTabPage(this);
        // The left padding is 30 dp converted to pixels, for example 60 px at density 2.0.
        vwTabs.setPadding((int)(30.0F * getResources().getDisplayMetrics().density), 0, 0, 0);
        vwTabs.setTabs(
                new String[] {
                        this.getResources().getString(R.string.bp_ext_report_tab_grid),
                        this.getResources().getString(R.string.bp_ext_report_tab_line_chart)},
                new float[] {
                        0.25f, 0.25f}, null);
        vwTabs.setListener(new BPReportGridSwitchListener(this));
        vwTabs.setSelectedTab(tabInfo, false);
        // The strip is inserted at child index 1, right after the first child of vw_paged_title.
        vwSelectedTab.addView(vwTabs, 1);
    }
}
