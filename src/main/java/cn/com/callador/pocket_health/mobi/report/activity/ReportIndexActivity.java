/*
 * Builds the report menu. setupViews fills a list with six report entries and binds them through
 * ReportIndexAdapter. Each entry pairs a help activity class with an icon, a title and a remark.
 * Taps on the list go to ReportIndexItemClickListener, and a two-dot bar is wired to the page
 * changes of the scroll layout. Setting up the screen also clears the report held in
 * CheckDataHolder and broadcasts a data sync request.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.widget.ScrollLayout;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportIndexActivity extends BaseActivity
{
    boolean isReady;
    /**
     * Built once in setupViews over the six entry maps, and attached only to the first list.
     */
    SimpleAdapter reportAdapter;
    private ScrollLayout pagesLayout;
    private ListView reportList1;
    private ListView reportList2;

    @Override
    protected final int getLayoutId()
    {
        return R.layout.report_index;
    }

    @Override
    protected final void fillReturnBundle(Bundle paramBundle)
    {
    }

    @Override
    protected final void setupViews()
    {
        pagesLayout = ((ScrollLayout)findViewById(R.id.vw_scroll_pages));
        reportList1 = ((ListView)findViewById(R.id.lstReportIndex1));
        reportList2 = ((ListView)findViewById(R.id.lstReportIndex2));
        // 设置进度条监听
        ProgDottedBarView dottedBarView = (ProgDottedBarView)findViewById(R.id.vwDottedBar);
        // Two pages are assumed: the bar shows two dots with the first selected, and this same bar
        // instance is handed to the page listener of the scroll layout.
        dottedBarView.setCount(2);
        dottedBarView.setSelectedIndex(0);
        pagesLayout.setPageListener(new ProgressBarListener(this, dottedBarView));        
        // 报告列表项
        List<Map<String,Object>> forecastList = new ArrayList<Map<String, Object>>();
        
        //健康报告
        Map<String, Object> item0 = new HashMap<String, Object>();
        // Each map carries the activity class under "class" beside the three display fields. Only
        // the display keys are named in the adapter's from-array, so "class" stays in the row data
        // but is not drawn.
        item0.put("class", HealthReportHelpActivity.class);
        item0.put("report_icon", R.drawable.stat_icon_base);
        item0.put("report_name", getResources().getString(R.string.item_report_health_title));
        item0.put("report_remark", getResources().getString(R.string.item_report_health_remark));
        forecastList.add(item0);
        
        //血压报告
        Map<String, Object> item1 = new HashMap<String, Object>();
        item1.put("class", BPReportHelpActivity.class);
        item1.put("report_icon", R.drawable.stat_icon_bp);
        item1.put("report_name", getResources().getString(R.string.item_report_bp_title));
        item1.put("report_remark", getResources().getString(R.string.item_report_bp_remark));
        forecastList.add(item1);        
        
        //心电报告
        Map<String, Object> item2 = new HashMap<String, Object>();
        item2.put("class", ECGReportHelpActivity.class);
        item2.put("report_icon", R.drawable.stat_icon_ecg);
        item2.put("report_name", getResources().getString(R.string.item_report_ecg_title));
        item2.put("report_remark", getResources().getString(R.string.item_report_ecg_remark));
        forecastList.add(item2);        

        //运动指导
        Map<String, Object> item3 = new HashMap<String, Object>();
        item3.put("class", SportsGuideReportHelpActivity.class);
        item3.put("report_icon", R.drawable.stat_icon_sports);
        item3.put("report_name", getResources().getString(R.string.item_report_sports_guide_title));
        item3.put("report_remark", getResources().getString(R.string.item_report_sports_guide_remark));
        forecastList.add(item3);        
        
        Map<String, Object> item4 = new HashMap<String, Object>();
        item4.put("class", SurfReportHelpActivity.class);
        item4.put("report_icon", R.drawable.stat_icon_surf_temp);
        item4.put("report_name", getResources().getString(R.string.item_report_surf_title));
        item4.put("report_remark", getResources().getString(R.string.item_report_surf_remark));
        forecastList.add(item4);        
        
        Map<String, Object> item5 = new HashMap<String, Object>();
        item5.put("class", EmvReportHelpActivity.class);
        item5.put("report_icon", R.drawable.stat_icon_emv_temp);
        item5.put("report_name", getResources().getString(R.string.item_report_emv_title));
        item5.put("report_remark", getResources().getString(R.string.item_report_emv_remark));
        forecastList.add(item5);        
        
        // The from-array and to-array pair by position: report_icon fills imgStatIcon, report_name
        // fills txtStatName and report_remark fills txtStatRemark. The activity is passed as both
        // of the first two constructor arguments.
        reportAdapter = new ReportIndexAdapter(this,
                this,
                forecastList,
                new String[] {"report_icon", "report_name",  "report_remark"},
                new int[] { R.id.imgStatIcon, R.id.txtStatName, R.id.txtStatRemark});
        // Only the first list gets the adapter and the click listener; the second list is looked
        // up but gets no data here.
        reportList1.setAdapter(reportAdapter);
        reportList1.setOnItemClickListener(new ReportIndexItemClickListener(this));
        // Drops any report left in the shared CheckDataHolder singleton each time this screen is
        // set up.
        CheckDataHolder.getInstance().setReport(null);
        // 请求数据同步
        Intent intent = new Intent(this.getPackageName() + ".DATA_SYNC_TASK");
        // The action is the app's package name plus ".DATA_SYNC_TASK", so the broadcast reaches
        // receivers registered for that action string. It is sent after the list is ready, and
        // nothing here waits for a reply.
        this.sendBroadcast(intent);
    }

    @Override
    protected final void prepareExit()
    {
    }
}
