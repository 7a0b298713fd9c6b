/*
 * Shows the blood pressure trend report. reloadData builds the chart-type tabs, registers the
 * query receiver and starts SaveStatusPoller behind a loading overlay. handleMessage then reacts
 * to its messages: 1 or 5 renders the merged records and HTML report text, 3 selects the newest
 * point and 4 scrolls it into view. If the last record has zero SBP and DBP, a dialog offers the
 * init wizard. Its OK button opens BPInitWizardStep1Activity with request code 2, and
 * onActivityResult forwards that result to BPTrendInitActivity. audioEnabled is cleared during
 * that detour and set again when a result comes back.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.widget.BpTrendChartView;
import cn.com.callador.pocket_health.mobi.bp.widget.ChartPoint;
import cn.com.callador.pocket_health.mobi.bp.widget.SimpleLineTabView;
import cn.com.callador.pocket_health.mobi.bp.widget.TrendFrameView;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.model.HelpConf;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;
import java.util.Map;

public class BPTrendReportActivity extends BPTrendReportBaseActivity
{
    SimpleLineTabView tabView;
    /**
     * Reset to 0 each time generateReport starts a new report.
     */
    int reportStep;
    // 为 false 时不播放报告语音（进入初始化向导期间）
    boolean audioEnabled;
    // 界面关闭时置位，SaveStatusPoller 据此停止轮询
    boolean forceExit;
    /**
     * Inflated only when the init dialog is shown; saveHideHelpPref reads its checkbox, so it must
     * not run before the dialog exists.
     */
    private LinearLayout askDialogView;
    /**
     * Registered in reloadData for QueryResp broadcasts and unregistered in onDestroy.
     */
    private QueryResultReceiver resultReceiver;
    
	/**
	 * Needs "merged", "indexes" and "reportText" in dataMap; with no merged list nothing is drawn.
	 * shouldAlertInit starts a DelayedMessageThread with 3, the code handleMessage uses to select
	 * the newest record.
	 */
	private void showReport(boolean shouldAlertInit)
	{
        List<Record> records  = (List<Record>)dataMap.get("merged");
        Map<String, Integer> indexs = (Map<String, Integer>)dataMap.get("indexes");
        if (records != null)
        {
            this.chartView.setData(records, indexs);
            
            if (shouldAlertInit)
            {
                DelayedMessageThread tmp = new DelayedMessageThread(this, 3);
                tmp.start();
            }
            LinearLayout vwMain = (LinearLayout) this.findViewById(R.id.vw_bp_trend_report);
            this.appendHtmlSections(vwMain, dataMap.get("reportText").toString());
            
            Record lastRecord = CheckDataHolder.getInstance().getReport().getBpRecord();
            
            // A last record with both SBP and DBP at zero counts as not yet initialised. The
            // init dialog is then offered unless it was hidden before.
            if (lastRecord != null && lastRecord.getSbp() == 0f && lastRecord.getDbp() == 0f)
            {
                //判断是否之前设置过不再提示
                DatabaseHelper dbHelper = new DatabaseHelper(this);
                HelpConf helpConf = dbHelper.loadHelpConf(
                        this.getClass().getName(),
                        CheckDataHolder.getInstance().getReport().getUser().getId());
                dbHelper.close();

                // Uses the same HelpConf keys that saveHideHelpPref writes.
                if ((helpConf == null || helpConf.getHideHelp() != 1) && audioEnabled)//显示提示对话框
                {
                    askDialogView = (LinearLayout) getLayoutInflater().inflate(R.layout.bp_trend_ask_init_dialog, null);
                    
                    WebView web1 = (WebView) askDialogView.findViewById(R.id.web1);
                    web1.loadUrl("file:///android_asset/bp_init_dialog1.htm");
                    web1.setBackgroundColor(0);

                    this.createDialogFromRes(R.string.tip_dialog_title, askDialogView);
                    this.queue("audios/bp_please_init");
                }
            }
            else if (audioEnabled)//已经录入过数据了
            {
                this.stopMusic();
                String viewChartTipText = dataMap.get("reportText").toString();
                // If the report text contains the "too little daily data" string, the audio
                // advises switching chart type; otherwise it invites viewing the chart.
                if (viewChartTipText.indexOf(this.getResources().getString(R.string.bp_rpt_daily_data_less)) != -1)
                {
                    this.enqueueAudio("audios/bp_trend_data_less", R.raw.tick_01);
                    this.queue("audios/bp_trend_reset_chart_type");
                }
                else
                {
                    this.enqueueAudio("audios/bp_trend_view_chart", R.raw.tick_01);
                }
                
            }
        }
	}
	
	/**
	 * Stores hide-help 1 for this class and the local user when the dialog's box is ticked.
	 * showReport reads this back to suppress the dialog.
	 */
	private void saveHideHelpPref()
	{
		CheckBox chkHideCheckHelp = (CheckBox)askDialogView.findViewById(R.id.chkHideCheckHelp);
		if (chkHideCheckHelp.isChecked())
		{
			HelpConf info = new HelpConf();
			info.setClassName(this.getClass().getName());
			info.setUserId(CheckDataHolder.getInstance().getReport().getUser().getId());
			info.setHideHelp(1);
			DatabaseHelper dbHelper = new DatabaseHelper(this);
	        dbHelper.saveHelpConf(info);
	        dbHelper.close();
		}
	}
	
    @Override
    protected final void playReportAudio()
    {
    }

    @Override
    protected final int getLayoutId()
    {
        return R.layout.bp_trend_report;
    }
    
    /**
     * SaveStatusPoller checks forceExit, so closing the screen ends the polling.
     */
    final void generateReport()
    {
        reportStep = 0;
        setLoadingText(R.string.tip_generating_report);
        showLoading();
        
        new SaveStatusPoller(this).start();
    }
    
    @Override
    protected final void fillReturnBundle(Bundle savedInstanceState)
    {
        
    }

    public void btnChartType_onClick(View source)
    {
        ExtSpinner spChartType = (ExtSpinner) this.findViewById(R.id.selChartType);
        spChartType.performClick();
    }

    public void btnDlgCancel_onClick(View source)
    {
        saveHideHelpPref();
        currentDialog.dismiss();
    }

    /**
     * Passes the last record's ptt and id to the step-one wizard under request code 2.
     * audioEnabled stays false until onActivityResult, so no report audio plays over the wizard.
     */
    public void btnDlgOK_onClick(View source)
    {
        saveHideHelpPref();
        this.stopMusic();
        
        boolean bpInitFlag = this.getIntent().getBooleanExtra("bpInitFlag", false);
        
        Record record = CheckDataHolder.getInstance().getReport().getBpRecord();
        
        Bundle bundle = new Bundle();
        bundle.putBoolean("bpInitFlag", bpInitFlag);
        // The ptt extra is taken from the record's ptt field.
        bundle.putFloat("ptt", record.getPtt());
        bundle.putLong("record_id", record.getId());

        this.navigate(BPInitWizardStep1Activity.class, bundle, 2);
        audioEnabled = false;
        currentDialog.dismiss();
    }
    
    public void btnRetest_onClick(View source)
    {
        CheckDataHolder.getInstance().getReport().setBpRecord(null);
        Bundle bundle= new Bundle();
        this.navigate(BPTrendActivity.class, bundle, true);
    }
    
    /**
     * The title goes into the chart's point-info text instead of the window title.
     */
    @Override
    protected final void setTitle(String title)
    {
        TextView txtPointInfo = (TextView)this.findViewById(R.id.txtPointInfo);
        txtPointInfo.setText(title);
    }
    
	@Override
    protected final void reloadData()
    {
		this.stopMusic();
		audioEnabled = true;
		
	    tabView = (SimpleLineTabView) this.findViewById(R.id.vw_simple_line_tab);
        String[] chartTypeArray = this.getResources().getStringArray(R.array.bp_trent_chart_type);
        String[] chartTypeTabArray = new String[chartTypeArray.length];
        // Keeps the text after the first comma, e.g. "0,Day" becomes "Day". An entry without a
        // comma is used whole, because indexOf returns -1 and the substring then starts at 0.
        for (int i = 0; i < chartTypeArray.length; i++)
        {
            chartTypeTabArray[i] = chartTypeArray[i].substring(chartTypeArray[i].indexOf(',') + 1);
        }
        tabView.setTabTitles(chartTypeTabArray);
        tabView.setSelectListener(new ChartTabListener(this));
        
        this.chartView = (TrendFrameView) this.findViewById(R.id.vw_trend_chart_frame);
        this.dataSet = this.chartView.getChartView();

        // Chart touches go to onTouch, which updates the point info when a finger lifts.
        this.chartView.getChartView().setOnTouchListener(this);
        
        super.initTabs();
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(this.getPackageName() + ".QueryResp");
        resultReceiver = new QueryResultReceiver(this, (byte) 0);
        this.registerReceiver(resultReceiver, intentFilter);
            
        this.generateReport();
    }

	@Override
    protected final boolean hasValidData()
    {
        return true;
    }

    @Override
    public boolean handleMessage(Message msg)
	{
        // The first chain handles codes 11, 12 and 21, and the second handles 1–5. Both run, then
        // the base class also gets every message.
        if (msg.what == 11)
        {
            tabView.getSelectListener().onRangeSelected(0, -1);
        }
        else if (msg.what == 12)
        {
            this.showContent();
            this.showMessageRes(R.string.tip_generating_report_error, 3, new RetryListener(this));
        }
        else if (msg.what == 21)
        {
            this.showMessageRes(R.string.bp_last_record_not_saved, 1, new ResetListener(this));
        }
        
		if (msg.what == 1)
        {
			this.showReport(true);
			this.showContent();
        }
        else if (msg.what == 2)
        {
            this.showContent();
            this.taskManager.showErrorPrompt(-1);
        }
		else if (msg.what == 3)
		{
            // Selects the newest merged record, then posts 4 so the chart scrolls to it.
            List<Record> records  = (List<Record>)dataMap.get("merged");
            long recordId = this.getIntent().getLongExtra("recordId", 0);
            if (records.size() > 0)
            {
                dataSet.selectRecord(records.get(records.size() - 1));
                this.refreshItemTitle(records.get(records.size() - 1));
            }
            uiHandler.sendEmptyMessage(4);
		}
		else if (msg.what == 4)
        {
	        ChartPoint selectedPoint = dataSet.getSelected();
            if (selectedPoint != null)
            {
                dataMap.get("indexes");
                for (int i = 0; i < dataSet.getPoints().size(); i++)
                {
                    if (dataSet.getPoints().get(i).getRecord().getId() == dataSet.getSelected().getRecord().getId())
                    {
                        // The point's on-screen x is index times column width minus the current
                        // scroll. If it sits within the plot width plus 20 px of the left edge, or
                        // past 85% of the screen width, the view recentres it. Example: index 30,
                        // column 40 px, screen 1080 px gives scrollTo(1200 − 540 = 660).
                        float columnWidth = dataSet.columnWidth(dataSet.getColumnCount());
                        HorizontalScrollView hScrollView = (HorizontalScrollView)dataSet.getParent();
                        float locationX = dataSet.getPoints().get(i).getIndex() * columnWidth - hScrollView.getScrollX();
                        
                        if (locationX < (dataSet.getPlotWidth() + 20) ||
                                locationX > getResources().getDisplayMetrics().widthPixels * 0.85)
                        {
                            hScrollView.scrollTo((int)(dataSet.getPoints().get(i).getIndex() * columnWidth - getResources().getDisplayMetrics().widthPixels / 2), 0);
                        }
                        break;
                    }
                }
            }
        }
        else if (msg.what == 5)
        {
            this.showReport(false);
            this.showContent();
        }
		return super.handleMessage(msg);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        audioEnabled = true;
        // Request 1 with result 1 closes any open dialog and reloads the first range.
        if (requestCode == 1 && resultCode == 1)
        {
            if (currentDialog != null && currentDialog.isShowing())
            {
                currentDialog.dismiss();
            }
            tabView.getSelectListener().onRangeSelected(0, -1);
        }
        // Any result of the step-one wizard opens BPTrendInitActivity with step1ResultCode; a code
        // of 11 there skips the help pages.
        if (requestCode == 2)
        {
            Record record = CheckDataHolder.getInstance().getReport().getBpRecord();
            
            Bundle bundle = new Bundle();
            bundle.putBoolean("bpInitFlag", this.getIntent().getBooleanExtra("bpInitFlag", false));
            bundle.putFloat("ptt", record.getPtt());
            bundle.putLong("record_id", record.getId());
            bundle.putInt("step1ResultCode", resultCode);

            this.navigate(BPTrendInitActivity.class, bundle, false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onDestroy()
    {
        // Set before unregistering so SaveStatusPoller stops even if unregistering throws.
        forceExit = true;
        try
        {
            this.unregisterReceiver(resultReceiver);
        }
        catch (Exception ex){ ex.printStackTrace(); }
        super.onDestroy();
    }

	@Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only a finger lift on the chart selects a point. The method returns true for every
        // event, so the chart's own touch handling never runs.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (v instanceof BpTrendChartView)
            {
                ChartPoint selectedPoint = ((BpTrendChartView)v).findPointAt(event.getX(), event.getY());
                if (selectedPoint != null)
                {
                    this.setItemTitle(selectedPoint);
                }
            }
        }

        return true;
    }
}
