/*
 * Builds a tabbed health-check report from the CheckRecord held by CheckDataHolder: a summary tab,
 * oxygen and heart-rate tabs, and body-temperature, blood-pressure and ECG tabs when their data is
 * present. setupViews inflates the tab layouts in the same order getTabTitles emits titles,
 * configures each chart with rules chosen by age and sex, then calls observeTabLayout to write
 * values and the summary list. Markers, remarks, range labels and warning colours stay hidden
 * until loadChartData runs. It runs at once when the clouds_data_support string is "0"; otherwise
 * it runs from handleMessage after a DataSyncTask2 reply (code 63) or the fallback code 351. The
 * showDetails flag is shared by these paths and decides how much observeTabLayout shows.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.base_check.widget.LevelbarView;
import cn.com.callador.pocket_health.mobi.bp.calc.BpRangeConfig;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.widget.BPRangeView;
import cn.com.callador.pocket_health.mobi.bp.widget.PointProbeView;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportBodyPartActivity;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportSymptomActivity;
import cn.com.callador.pocket_health.mobi.db.HealthTipDatabase;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.ecg.report.EcgRemarkBuilder;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseCheckReport extends CheckReportActivity {    
    /**
     * When false, observeTabLayout writes values in the plain text colour, leaves remarks empty
     * and keeps every clouds-report button in the normal colour; chart markers also stay hidden.
     * It starts true only when the holder's getAge returns 0, and loadChartData sets it true.
     */
    boolean showDetails;
    private Record bpData;
    /**
     * Worst level among the summary items, recomputed at the end of each observeTabLayout call and
     * used to pick the overall remark.
     */
    private int maxLevel;
    /**
     * Created in setupViews only when a BP record with positive systolic value exists;
     * loadChartData reads it again for the remark panel.
     */
    private BpRangeConfig bpRangeRules;
    private EcgRecord ecgData;

    @Override
    public final int getLayoutId() {
        return R.layout.base_check_report;
    }
    
    /**
     * Uses the same conditions, in the same order, as setupViews uses to add tab layouts to the
     * frame, so the nth title and the nth frame child describe the same item.
     */
    @Override
    protected final String[] getTabTitles() {
        CheckRecord checkRecord = CheckDataHolder.getInstance().getReport();
        List<String> tabTitles = new ArrayList<String>();        
        tabTitles.add(getResources().getString(R.string.lbl_report_summary));
        tabTitles.add(getResources().getString(R.string.lbl_report_oxygen));
        tabTitles.add(getResources().getString(R.string.lbl_report_heart_rate));
        
        // Temperature tab appears only when getScore is strictly between 35 and 45: 36.5 adds it,
        // while 0 or exactly 35.0 does not.
        if (checkRecord.getScore() > 35.0f && checkRecord.getScore() < 45.0f) {
            tabTitles.add(getResources().getString(R.string.lbl_report_body_temperature));
        }
        
        // BP tab needs both a BP record and a systolic value above zero.
        if (checkRecord.getBpRecord() != null && checkRecord.getBpRecord().getSbp() > 0) {
            tabTitles.add(getResources().getString(R.string.lbl_report_bp));
        }
        
        // ECG tab needs a wave-data string; the counts alone are not enough.
        if (checkRecord.getEcgRecord() != null && checkRecord.getEcgRecord().getWaveData() != null) {
            tabTitles.add(getResources().getString(R.string.lbl_report_ecg));
        }
        
        return tabTitles.toArray(new String[0]);
    }

    @Override
    protected final void fillReturnBundle(Bundle args) {
        args.putInt("user_id", getIntent().getExtras().getInt("user_id"));
    }
    
    @Override
    protected void setupViews() {        
        // The activity itself is the Handler callback, so replies posted to mHandler, including
        // code 63 from the sync task, arrive in handleMessage below.
        mHandler = new Handler(this);
        taskManager = new NetworkPrompt();
    
        CheckDataHolder holder = CheckDataHolder.getInstance();
        // Details start visible only for a holder age of 0; otherwise they wait for loadChartData.
        showDetails = 0 == holder.getAge();
        
        LinearLayout layout = (LinearLayout)findViewById(R.id.vw_main);
        layout.setPadding(0, 0, 0, 0);
        
        // Screen size is handed to each LevelbarView through setSize.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        CheckRecord report = holder.getReport();
        // Without a report or its user nothing is built, because the age and sex used to select
        // rules come from the user.
        if (report == null || report.getUser() == null) {
            return;
        }
        
        // The summary is the frame's first child, then oxygen and heart rate, then each optional
        // tab; this child order matches the title order from getTabTitles.
        FrameLayout frame = (FrameLayout)findViewById(R.id.frame_check_report);        
        View summaryView = getLayoutInflater().inflate(R.layout.base_check_report_tab_summary, null);
        frame.addView(summaryView);
        
        //add all layout files for charts.
        View chartView = getLayoutInflater().inflate(R.layout.base_check_report_tab_oxygen, null);                
        frame.addView(chartView);
        chartView = getLayoutInflater().inflate(R.layout.base_check_report_tab_heart_rate, null);
        frame.addView(chartView);
        
        // Comma-separated item keys passed to loadCheckResults, extended for each optional tab;
        // with a BP record and no other optional data it becomes "oxygen,heartRate,bp".
        String requiredList = "oxygen,heartRate";
        if (report.getScore() > 35.0f && report.getScore() < 45.0f) {
            chartView = getLayoutInflater().inflate(R.layout.base_check_report_tab_body_temp, null);
            frame.addView(chartView);
            requiredList = requiredList + "," + "body_temperature";
        }
        
        if (report.getBpRecord() != null && report.getBpRecord().getSbp() > 0) {
            chartView = getLayoutInflater().inflate(R.layout.base_check_report_tab_bp, null);
            frame.addView(chartView);
            requiredList = requiredList + "," + "bp";
        }
        
        if (report.getEcgRecord() != null && report.getEcgRecord().getWaveData() != null) {
            chartView = getLayoutInflater().inflate(R.layout.base_check_report_tab_ecg, null);
            frame.addView(chartView);
            requiredList = requiredList + "," + "ecg";
        }
        
        // With four children or fewer (summary, oxygen, heart rate and at most one optional tab)
        // the tab strip is lifted out of its HorizontalScrollView and placed first in the root
        // layout. The scroller is detached and its first child removed before re-adding, since an
        // Android view can have only one parent. The arrow and ECG-tab handlers check the parent
        // class for this reason.
        if (frame.getChildCount() <= 4) {
            View child = findViewById(R.id.vw_tab_page);
            HorizontalScrollView scroller = (HorizontalScrollView)child.getParent();
            LinearLayout rootView = (LinearLayout)scroller.getParent();
            rootView.removeView(scroller);       
            // put the title node out of the scroller
            scroller.removeViewAt(0);   
            rootView.addView(child, 0);
        }
        
        // Counts the birth year itself as year one, so a user born in year Y is 31 when the check
        // runs in year Y+30.
        int age = Calendar.getInstance().get(Calendar.YEAR) - report.getUser().getYearOfBirth() + 1;
        int sex = report.getUser().getSex();
        
        LevelbarView lbv = (LevelbarView)findViewById(R.id.objOxygenChart);
        // Rules come from CheckRulesLoader by item key, age and sex; the same lookups repeat in
        // loadChartData after cloud rules may have been parsed.
        List hlList = CheckRulesLoader.findRulesFor("oxygen", age, sex);
        // Each chart sets its own lower bound: 65 for oxygen, 40 for heart rate and 36 for body
        // temperature.
        lbv.setMinValue(65.0f);
        lbv.setLevels(hlList);
        // The oxygen chart shows the value from getRecordType, the heart-rate chart the value from
        // getSequence, and the temperature chart the value from getScore.
        lbv.setValue(report.getRecordType());
        lbv.setSize(dm.widthPixels, dm.heightPixels);
        lbv.loadMarkers();
        lbv.setShowMarker(showDetails);
        
        lbv = (LevelbarView)findViewById(R.id.objHeartRateChart);
        hlList = CheckRulesLoader.findRulesFor("heartRate", age, sex);
        lbv.setMinValue(40.0f);
        lbv.setLevels(hlList);
        lbv.setValue(report.getSequence());
        lbv.setSize(dm.widthPixels, dm.heightPixels);
        lbv.loadMarkers();
        lbv.setShowMarker(showDetails);
        
        // findViewById returns null here when the temperature layout was not inflated, which is
        // why this chart and its rows are guarded.
        lbv = (LevelbarView)findViewById(R.id.objBodyTempChart);
        if (lbv != null) {
            hlList = CheckRulesLoader.findRulesFor("bodyTemperature", age, sex);
            lbv.setMinValue(36.0f);
            lbv.useDefaultMaxValue();
            lbv.setLevels(hlList);
            lbv.setValue(report.getScore());
            lbv.setSize(dm.widthPixels, dm.heightPixels);
            lbv.loadMarkers();
            lbv.setShowMarker(showDetails);
        }
        
        // setup bp detail view        
        bpData = CheckDataHolder.getInstance().getReport().getBpRecord();        
        if (bpData != null && bpData.getSbp() > 0) {
            bpRangeRules = new BpRangeConfig(this);                   
            
            // Systolic and diastolic views share one BpRangeConfig and differ only by mode, 1 and
            // 2.
            BPRangeView rangeView = (BPRangeView)findViewById(R.id.vw_sbp_range);
            BPRangeView dbpView = (BPRangeView)findViewById(R.id.vw_dbp_range);            
            rangeView.setProvider(bpRangeRules);
            rangeView.setMode(1);
            rangeView.setValue(bpData.getSbp());

            dbpView.setProvider(bpRangeRules);            
            dbpView.setMode(2);
            dbpView.setValue(bpData.getDbp());
        }
        
        ecgData = CheckDataHolder.getInstance().getReport().getEcgRecord();      
        if (ecgData != null && ecgData.getWaveData() != null) {
            //setup the remark panel
            EcgRemarkBuilder builder = new EcgRemarkBuilder();
            // Fills the ECG remark list with -1 for every count; loadChartData refills it with the
            // record's real counts.
            builder.fillRemarkList((ListView)findViewById(R.id.lstEcgReport), new int[][] {
                {R.string.lbl_ecg_leak_count, -1},
                {R.string.lbl_ecg_stop_count, -1},
                {R.string.lbl_ecg_irregular_count, -1},
                {R.string.lbl_ecg_fast_count, -1},
                {R.string.lbl_ecg_slow_count, -1},
            });
        }
        
        // Runs before setupTabs and reads showDetails as it stands now, so values first appear
        // without detail unless the holder age was 0.
        observeTabLayout();
        
        setupTabs();
        
        loadCheckResults(requiredList);        
        // The clouds_data_support string decides the path: "0" shows details from local rules
        // immediately; any other value queues a sync task whose reply, code 63, goes through
        // handleMessage before details are shown.
        if (getResources().getString(R.string.clouds_data_support).equals("0")) {
            loadChartData();            
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("items", "checkRules,cloudsReports");
    
            taskManager.addPendingTask(new DataSyncTask2("queryCheckRulesAndResults", params, mHandler, 63));
            // checkNetwork is called after the task is queued, with a raw prompt resource for the
            // report case.
            taskManager.checkNetwork(this, this, R.raw.net_conn_prompt_gen_report );
        }
    }
    
    /**
     * For each chart, updateSelectedLevel gives the level used everywhere else; 0 selects the
     * laugh icon and the normal button colour, while any other level selects cry and the error
     * colour. The value text uses the chart label as its hex colour when details are shown. The
     * method then builds the summary rows and the overall level. It can run twice, once from
     * setupViews and again from loadChartData.
     */
    private void observeTabLayout() {
        LevelbarView chart = (LevelbarView)findViewById(R.id.objOxygenChart);
        LevelbarView heartRateChart = (LevelbarView)findViewById(R.id.objHeartRateChart);
        LevelbarView tempChart = (LevelbarView)findViewById(R.id.objBodyTempChart);
        CheckRecord report = CheckDataHolder.getInstance().getReport();        
        
        TextView oxygenValue = (TextView)findViewById(R.id.txtOxygen);
        TextView oxygenDesc = (TextView)findViewById(R.id.txtOxygenRemark);
        // The level is taken before the zero check, so an unmeasured item still contributes the
        // chart's selected level to the summary.
        int level = chart.updateSelectedLevel();
        // A value of 0 counts as not measured, and both the value and remark fields show the
        // not-checked label.
        if (report.getRecordType() == 0) {
            oxygenValue.setText(getResources().getString(R.string.lbl_not_check));
            oxygenDesc.setText(getResources().getString(R.string.lbl_not_check));
        } else {
            // getLabel is inserted after "#" as the font colour, so it must be a hex colour
            // string.
            String color = chart.getLabel();
            if (!showDetails) {
                color = ChartUtils.colorToHex(getResources().getColor(R.color.text_color));
            }
            oxygenValue.setText(Html.fromHtml("<font color=\"#" + color + "\"><big>" + report.getRecordType() + "</big></font> (%)" ));
            
            if (showDetails) {
                oxygenDesc.setText(Html.fromHtml("&nbsp;&nbsp;" +chart.getDescription()));
            }
        }
        // updateSelectedLevel is called again instead of reusing level; the button gets the error
        // colour only for a nonzero level while details are shown.
        if (chart.updateSelectedLevel() == 0 || !showDetails) {
            Button btnOxygenCloudsReport = (Button)findViewById(R.id.btnOxygenCloudsReport);
            btnOxygenCloudsReport.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_normal));
        } else {
            Button btnOxygenCloudsReport = (Button)findViewById(R.id.btnOxygenCloudsReport);
            btnOxygenCloudsReport.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_error));
        }
        
        TextView heartRate = (TextView)findViewById(R.id.txtHeartRate);
        TextView heartRateDesc = (TextView)findViewById(R.id.txtHeartRateRemark);
        int heartRateLevel = heartRateChart.updateSelectedLevel();
        if (report.getSequence() == 0) {
            heartRate.setText(getResources().getString(R.string.lbl_not_check));
            heartRateDesc.setText(getResources().getString(R.string.lbl_not_check));
        } else {
            String color = heartRateChart.getLabel();
            if (!showDetails) {
                color = ChartUtils.colorToHex(getResources().getColor(R.color.text_color));
            }
            heartRate.setText(Html.fromHtml("<font color=\"#" + color + "\"><big>" + report.getSequence() + "</big></font> (bpm)"));
            
            if (showDetails) {
                heartRateDesc.setText(Html.fromHtml("&nbsp;&nbsp;"+heartRateChart.getDescription()));
            }            
        }
        if (heartRateChart.updateSelectedLevel() == 0 || !showDetails) {
            Button btnHeartRateCloudsReport = (Button)findViewById(R.id.btnHeartRateCloudsReport);
            btnHeartRateCloudsReport.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_normal));
        } else {
            Button btnHeartRateCloudsReport = (Button)findViewById(R.id.btnHeartRateCloudsReport);
            btnHeartRateCloudsReport.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_error));
        }       
        
        if (tempChart != null) {
            TextView txtBodyTemp = (TextView)findViewById(R.id.txtBodyTemp);
            TextView txtBodyTempDesc = (TextView)findViewById(R.id.txtTemperatureRemark);
            if (report.getScore() == 0) {
                txtBodyTemp.setText(getResources().getString(R.string.lbl_not_check));
                txtBodyTempDesc.setText(getResources().getString(R.string.lbl_not_check));
            } else {
                String color = tempChart.getLabel();
                if (!showDetails) {
                    color = ChartUtils.colorToHex(getResources().getColor(R.color.text_color));
                }
                // Rounds to one decimal: 36.74 times 10 gives 367.4, which rounds to 367 and is
                // divided back to 36.7.
                txtBodyTemp.setText(Html.fromHtml("<font color=\"#" + color + "\"><big>" + ChartUtils.floatToString(Math.round(report.getScore()*10)/10.0f) +"</big></font> " + getResources().getString(R.string.temp_unit)));
                
                if (showDetails) {
                    txtBodyTempDesc.setText(Html.fromHtml("&nbsp;&nbsp;"+tempChart.getDescription()));
                }
            }
            if (tempChart.updateSelectedLevel() == 0 || !showDetails) {
                Button btnBodyTempCloudsReport = (Button)findViewById(R.id.btnBodyTempCloudsReport);
                btnBodyTempCloudsReport.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_normal));
            } else {
                Button btnBodyTempCloudsReport = (Button)findViewById(R.id.btnBodyTempCloudsReport);
                btnBodyTempCloudsReport.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_error));
            }   
        }
        
        //build summary view
        List<Map<String,?>> itemList = new ArrayList<Map<String,?>>();
        // Each summary row is a map whose keys the adapter binds to views; health_level is stored
        // but is not in the adapter's key list.
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("item_name", getResources().getString(R.string.lbl_report_oxygen));
        item.put("item_value", report.getRecordType() == 0 ? getResources().getString(R.string.lbl_not_check) : (report.getRecordType()+""));
        item.put("health_level_remark", getLevelRemark(level));
        item.put("health_level", level);
        item.put("level_icon", level == 0 ? R.drawable.laugh : R.drawable.cry);
        itemList.add(item);
        
        item = new HashMap<String, Object>();
        item.put("item_name", getResources().getString(R.string.lbl_report_heart_rate));
        item.put("item_value", report.getSequence() == 0 ? getResources().getString(R.string.lbl_not_check):report.getSequence()+"");
        item.put("health_level_remark", getLevelRemark(heartRateLevel));
        item.put("health_level", heartRateLevel);
        item.put("level_icon", heartRateLevel == 0 ? R.drawable.laugh : R.drawable.cry);
        itemList.add(item);
        
        // Stays 0 without a temperature tab, so it cannot raise maxLevel.
        int tempLevel = 0;
        if (tempChart != null) {
            tempLevel = tempChart.updateSelectedLevel();
            item = new HashMap<String, Object>();
            item.put("item_name", getResources().getString(R.string.lbl_report_body_temperature));
            item.put("item_value", report.getScore() == 0 ? getResources().getString(R.string.lbl_not_check) : (ChartUtils.floatToString(Math.round(report.getScore()*10)/10.0f)+""));
            item.put("health_level_remark", getLevelRemark(tempLevel));
            item.put("health_level", tempLevel);
            item.put("level_icon", tempLevel == 0 ? R.drawable.laugh : R.drawable.cry);
            itemList.add(item);
        }
        
        int bpLevel = 0;
        if (bpData != null && bpData.getSbp() > 0) {
            item = new HashMap<String, Object>();
            // Maps the BP record level to summary levels: 1 becomes 0, 2 becomes 1, and any other
            // value becomes 2. Only a record level of 1 gets the laugh icon.
            bpLevel = bpData.getLevel() == 1 ? 0 : (bpData.getLevel()==2 ? 1 : 2);
            item.put("item_name", getResources().getString(R.string.lbl_report_bp));            
            // Fills the ${SBP} and ${DBP} placeholders with rounded pressures; for example, 120.6
            // becomes 121.
            item.put("item_value", getResources().getString(R.string.all_in_one_bp_rpt_item).replace("${SBP}", Math.round(bpData.getSbp())+"").replace("${DBP}", Math.round(bpData.getDbp())+""));
            item.put("health_level_remark", getLevelRemark(bpLevel));
            item.put("health_level", bpLevel);
            item.put("level_icon", bpData.getLevel() == 1 ? R.drawable.laugh : R.drawable.cry);
            itemList.add(item);
        }
        
        // ECG raises the overall level to 2 when any of the five counts is nonzero; in this method
        // it otherwise only reveals the wave panel.
        int ecgLevel = 0;
        if (ecgData != null && ecgData.getWaveData() != null) {
            item = new HashMap<String, Object>();
            if (ecgData.getLeakCount() != 0 || ecgData.getStopCount() != 0 || ecgData.getIrregularCount() != 0 || ecgData.getFastCount() != 0 || ecgData.getSlowCount() != 0) {
                ecgLevel = 2;
            }
            
            findViewById(R.id.vw_ecg_wave_panel).setVisibility(View.VISIBLE);
        }
        
        SummaryListAdapter adapter = new SummaryListAdapter(this, this, itemList, 
                new String[] {"level_icon", "item_name", "item_value", "health_level_remark", },
                new int[] {R.id.imgSummaryItemIcon, R.id.txtSummaryListItemName, R.id.txtSummaryListItemValue, R.id.txtSummaryListItemLevel, });
        
        ListView listView = (ListView)findViewById(R.id.lstHealthSummary);
        listView.setAdapter(adapter);
        // ReportTabClickListener receives this activity so a row tap can act on it.
        listView.setOnItemClickListener(new ReportTabClickListener(this));
        
        // overall level is the worst of all items
        maxLevel = level;
        maxLevel = Math.max(maxLevel, heartRateLevel);
        maxLevel = Math.max(maxLevel, tempLevel);
        maxLevel = Math.max(maxLevel, bpLevel);
        maxLevel = Math.max(maxLevel, ecgLevel);
            
        TextView txtSummary = (TextView)findViewById(R.id.txtSummary);  
        
        // One colour is used for maxLevel 0 and another otherwise; both are replaced by the text
        // colour while details are hidden.
        String color = "ffc0c0";
        if (maxLevel == 0) {
            color = "00ff66";
        }
        
        if (!showDetails) {
            color = ChartUtils.colorToHex(getResources().getColor(R.color.text_color));
        }
        
        txtSummary.setText(Html.fromHtml("<font color=\"#" + color + "\"><big>" + getLevelRemark(maxLevel) + "<big></font>"));
    }
    
    /**
     * Re-fetches rules for each chart, which may have changed after
     * CheckRulesLoader.parseCloudData, and shows markers. It sets showDetails and reruns
     * observeTabLayout so values, remarks and button colours show in full, then fills the BP
     * remark panel and range labels. For ECG it writes the real counts and loads the wave points.
     */
    private void loadChartData() {
        CheckRecord report = CheckDataHolder.getInstance().getReport();
        int age = Calendar.getInstance().get(Calendar.YEAR) - report.getUser().getYearOfBirth() + 1;
        int sex = report.getUser().getSex();
        
        LevelbarView lbv = (LevelbarView)findViewById(R.id.objOxygenChart);
        List hlList = CheckRulesLoader.findRulesFor("oxygen", age, sex);
        lbv.setLevels(hlList);
        lbv.setShowMarker(true);
        // postInvalidate makes each chart redraw with its new levels.
        lbv.postInvalidate();
        
        lbv = (LevelbarView)findViewById(R.id.objHeartRateChart);
        hlList = CheckRulesLoader.findRulesFor("heartRate", age, sex);
        lbv.setLevels(hlList);
        lbv.setShowMarker(true);
        lbv.postInvalidate();
        
        lbv = (LevelbarView)findViewById(R.id.objBodyTempChart);
        if (lbv != null) {
            hlList = CheckRulesLoader.findRulesFor("bodyTemperature", age, sex);
            lbv.setLevels(hlList);
            lbv.setShowMarker(true);
            lbv.postInvalidate();
        }
        
        // This must happen before observeTabLayout, which reads the flag.
        showDetails = true;
        observeTabLayout();
        
        
        // setup bp detail view
        if (bpData != null && bpData.getSbp() != 0) {
            // Uses the bpRangeRules instance that setupViews created for the same BP record.
            bpRangeRules.showRemarks((LinearLayout)findViewById(R.id.vw_bp_remark), bpData);
            
            BPRangeView rangeView = (BPRangeView)findViewById(R.id.vw_sbp_range);
            BPRangeView dbpView = (BPRangeView)findViewById(R.id.vw_dbp_range);
            rangeView.setValue(bpData.getSbp());
            rangeView.enableLabels();
            dbpView.setValue(bpData.getDbp());
            dbpView.enableLabels();           
            
            Button btnBPCloudsReport = (Button)findViewById(R.id.btnBPCloudsReport);
            // Error colour is used when the record level is not 1 and at least one pressure is
            // nonzero.
            if (bpData.getLevel() != 1 && (bpData.getSbp() != 0 || bpData.getDbp()!=0)) {
                btnBPCloudsReport.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_error));
            } else {
                btnBPCloudsReport.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_normal));
            }
        }
        
        if (ecgData != null && ecgData.getWaveData() != null) {
            //setup the remark panel
            EcgRemarkBuilder builder = new EcgRemarkBuilder();
            builder.fillRemarkList((ListView)findViewById(R.id.lstEcgReport), new int[][] {
                {R.string.lbl_ecg_leak_count, ecgData.getLeakCount()},
                {R.string.lbl_ecg_stop_count, ecgData.getStopCount()},
                {R.string.lbl_ecg_irregular_count, ecgData.getIrregularCount()},
                {R.string.lbl_ecg_fast_count, ecgData.getFastCount()},
                {R.string.lbl_ecg_slow_count, ecgData.getSlowCount()},
            });
            
            // 30 means all five ECG counts are zero and 70 means at least one is not; the value
            // only picks the button colour below.
            float ecgScore = (ecgData.getLeakCount() == 0 && ecgData.getStopCount() == 0 && ecgData.getIrregularCount() == 0
                      && ecgData.getFastCount() == 0 && ecgData.getSlowCount() == 0) ? 30 : 70;
            
            PointProbeView probeView1 = (PointProbeView)findViewById(R.id.vw_ecg_chart);
            PointProbeView probeView2 = (PointProbeView)findViewById(R.id.vw_ecg_chart2);            
            // Wave data is a comma-separated list of numbers. A leading minus is dropped, so
            // "-0.5" is stored as 0.5, and a token that is not a number makes Float.parseFloat
            // throw NumberFormatException. Both probe views get the same list.
            String[] tvalues = ecgData.getWaveData().split(",");
            List<Float> fvalues = new ArrayList<Float>();
            for (int i = 0; i < tvalues.length; i++) {
                if (tvalues[i].startsWith("-")) {
                    tvalues[i] = tvalues[i].substring(1);
                }
                fvalues.add(Float.parseFloat(tvalues[i]));
            }
            
            probeView1.setValues(fvalues);
            probeView2.setValues(fvalues);
            
            Button btnECGCloudsReport = (Button)findViewById(R.id.btnECGCloudsReport);
            if(ecgScore == 30) {
                btnECGCloudsReport.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_normal));
            } else {
                btnECGCloudsReport.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_error));
            }
        }
    }
    
    public void btnShowAllSymptom_onClick(View v) {
        navigate(CloudsReportBodyPartActivity.class, new Bundle(),
                false);
    }
   
    public void btnTabArrow_onClick(View v) {
        // tabPage is inherited; scrolling happens only while the strip still sits in a
        // HorizontalScrollView, which is when setupViews found more than four tabs. The right
        // arrow scrolls by 1000 pixels and the other arrow scrolls back by the same amount.
        View scrollView = (View)tabPage.getParent();
        if (!scrollView.getClass().equals(HorizontalScrollView.class)) {
            return;
        }
        if (v.getId() == R.id.img_arrow_right) {
            ((HorizontalScrollView)scrollView).scrollBy(1000, 0);
        } else {
            ((HorizontalScrollView)scrollView).scrollBy(-1000, 0);
        }
    }
    
    /**
     * Each clouds-report button opens the symptom screen with its own items code: oxygen 1, heart
     * rate 2, body temperature 4, BP 64 and ECG 128.
     */
    public void btnOxygenCloudsReport_onClick(View v) {
        Bundle args = new Bundle();
        args.putInt("items", 1);
        navigate(CloudsReportSymptomActivity.class, args, false);
    }       
    
    public void btnHeartRateCloudsReport_onClick(View v) {
        Bundle args = new Bundle();
        args.putInt("items", 2);
        navigate(CloudsReportSymptomActivity.class, args, false);
    }
        
    public void btnBodyTempCloudsReport_onClick(View v) {
        Bundle args = new Bundle();
        args.putInt("items", 4);
        navigate(CloudsReportSymptomActivity.class, args, false);
    }
        
    public void btnBPCloudsReport_onClick(View v) {
        Bundle args = new Bundle();
        args.putInt("items", 64);
        navigate(CloudsReportSymptomActivity.class, args, false);
    }   
    
    public void btnECGCloudsReport_onClick(View v) {
        Bundle args = new Bundle();
        args.putInt("items", 128);
        navigate(CloudsReportSymptomActivity.class, args, false);
    }   
    
    /**
     * Each health_levels entry has the form "level,text"; the part before the first comma is
     * parsed as an integer and compared. For example, "2,abc" returns "abc" for level 2. An empty
     * string is returned when no entry matches. An entry with no comma makes substring throw, and
     * a non-numeric prefix makes parseInt throw.
     */
    private String getLevelRemark(int level) {
        String[] levels = getResources().getStringArray(R.array.health_levels);
        int commaIndex;
        for (int i=0; i<levels.length; i++) {
            commaIndex = levels[i].indexOf(',');
            if (Integer.parseInt(levels[i].substring(0, commaIndex)) ==  level) {
                return levels[i].substring(commaIndex+1);
            }
        }
        return "";
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {        
        getMenuInflater().inflate(R.menu.menu_base_check_report, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The SMS menu entry reuses btnOnlineInquiry_onClick with no view. The method returns
        // false for every item.
        if (item.getItemId() == R.id.menu_shared_by_sms) {
            btnOnlineInquiry_onClick(null);            
        }
        return false;
    }

    
    @Override
    @SuppressWarnings("unchecked")
    public boolean handleMessage(Message msg) {
        boolean b = false;
        if (msg.what == 63) {
            showContent();
            Object jsonObj = DataSyncTask2.fromMessage(msg);
            if (jsonObj instanceof AbstractMap) {
               CheckRulesLoader.parseCloudData((Map)jsonObj);
               loadChartData();
            } else {
                // The fallback message names the url so the code 351 branch can tell it apart from
                // a health-tips failure.
                Message reply = mHandler.obtainMessage(351);
                Bundle replyData = new Bundle();
                replyData.putString("url", "queryCheckRulesAndResults");
                reply.setData(replyData);
                mHandler.sendMessage(reply);
            }
        } else if (msg.what == 351) {
            showContent();
            Bundle args = msg.getData();              
            if (args.getString("url").indexOf("queryCheckRulesAndResults") != -1) {                
                loadChartData();
                return b;
            } else if (args.getString("url").indexOf("queryHealthTips") != -1) {
                HealthTipDatabase db = new HealthTipDatabase();
                checkResultView.setTips(db.queryTipsByItems(new String[] {"oxygen", "heartRate", "temperature", "bp","ecg",}));
                db.close();
                super.setProgressVisibility(View.GONE);
                mHandler.sendEmptyMessage(62);
                return b;
            } 
        }
        b = super.handleMessage(msg);        
        return b;
    }
    
    /**
     * Selects the last tab, which is the ECG tab whenever ECG data exists, since it is added last;
     * it then scrolls right by 1000 pixels if the strip is scrollable.
     */
    public void btnSelectECGTab_onClick(View v) {
        CommonTabPage tabPage = (CommonTabPage)findViewById(R.id.vw_tab_page);
        tabPage.setSelectedTab(tabPage.getChildCount()-1, true);
        View scrollView = (View)tabPage.getParent();
        if (!scrollView.getClass().equals(HorizontalScrollView.class)) {
            return;
        }        
        
        ((HorizontalScrollView)scrollView).scrollBy(1000, 0);
    }
}
