/*
 * Shows a training plan's records as a paged line chart with target lines and a summary message.
 * setupViews queues LoadChartDataTask on a NetworkPrompt and checks the network, and onResult runs
 * the queued task on a new thread. Handler message 1 then feeds userRecords and the three chart
 * series into SportsLineChart. refreshChart recomputes the targets and the bottom message after
 * each data or settings change, using daysBetween for the plan length. A floating toolbar fades in
 * on the menu key or a chart tap that hits no point, and fades out on message 101.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.metric.jni.NativeFilter;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.share.util.ShareUtils;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.sports.plan.FadeViewController;
import cn.com.callador.pocket_health.mobi.sports.widget.SportsLineChart;
import cn.com.callador.pocket_health.mobi.sports.widget.TouchPoint;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SportsGuideLineChartActivity extends BaseActivity implements Handler.Callback,
        TaskCallback, OnTouchListener {

    /**
     * The plan being charted. An id above 0 means a stored plan whose own dates and type drive
     * paging and targets; otherwise the dates come from the intent's beginDate and endDate extras.
     */
    TrainingPlan sportsData;
    SportsLineChart lineChart;
    Handler handler;

    protected NetworkPrompt netHelper;

    private FadeViewController floatingToolbar;
    /**
     * userRecords and the three series are handed to lineChart.setData together when message 1
     * arrives; chartSeriesC is the one filled by loadBpSeries.
     */
    List userRecords;
    List chartSeriesA;
    List chartSeriesB;
    List chartSeriesC;
    /**
     * Root of the settings dialog built by btnChartSetting_onClick. applyChartSettings reads the
     * spinner and checkbox from it, so that dialog must have been opened first.
     */
    View settingsView;

    @Override
    protected final int getLayoutId() {

        return R.layout.sports_guide_line_chart;
    }

    @Override
    public final void onResult(int action) {
        // Action 8 starts the next queued task on a background thread behind the loading view; any
        // other action just returns to the content view.
        if (action == 8) {
            showLoading();
            new Thread(netHelper.takeNextTask()).start();
        } else {
            showContent();
        }
    }

    @Override
    protected final void fillReturnBundle(Bundle extras) {
    }

    @Override
    public final void runTask(Runnable action) {
        netHelper.runWhenNetworkReady(action);
    }

    @Override
    protected final void setupViews() {
        handler = new Handler(this);

        netHelper = new NetworkPrompt();

        lineChart = (SportsLineChart) findViewById(R.id.sportsLineChart);
        // The task is queued before checkNetwork so it is already waiting when onResult
        // takes it.
        netHelper.addPendingTask(new LoadChartDataTask(this));
        netHelper.checkNetwork(this, this, R.raw.net_conn_prompt_query);
        lineChart.setShowTargets(true);

        lineChart.setOnTouchListener(this);
        floatingToolbar = new FadeViewController(this, findViewById(R.id.vw_floating_toolbar),
                handler);
    }

    public void btnChartSetting_onClick(View view) {
        floatingToolbar.resetTimer();
        LinearLayout lyt = new LinearLayout(this);
        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(R.layout.sports_guide_chart_setting_dialog, lyt);
        ExtSpinner selChartData = (ExtSpinner) lyt.findViewById(R.id.selChartData);
        int planId = Integer.parseInt(getIntent().getExtras().getString("planId"));
        String[] data = getResources().getStringArray(R.array.sports_chart_data);
        ArrayList values = new ArrayList();
        ArrayList names = new ArrayList();
        // Each string-array entry is "name,value,filter". Filter "all" is always offered, while
        // "heartRate", "weight" and "bp" are offered only for plan types 1, 2 and 3 respectively,
        // and never while sportsData is null.
        for (int i = 0; i < data.length; i++) {
            String[] col = data[i].split(",");
            if (col[2].equals("all")
                    || (col[2].equals("heartRate") && sportsData != null && sportsData.getPlanType() == 1)
                    || (col[2].equals("weight") && sportsData != null && sportsData.getPlanType() == 2)
                    || (col[2].equals("bp") && sportsData != null && sportsData.getPlanType() == 3)) {
                values.add(col[1]);
                names.add(col[0]);
            }
        }
        selChartData.setEntries((String[]) values.toArray(new String[0]), (String[]) names
                .toArray(new String[0]));
        // The spinner starts on the chart's current data type, matched as text against the
        // entries' value column.
        selChartData.selectValue("" + lineChart.getDataType());
        Dialog dlg = createDialogFromRes(R.string.dlg_title_temp_line_chart_setting, lyt);
        lyt.findViewById(R.id.btnOK).setOnClickListener(new ConfirmClickListener(this, dlg));
        lyt.findViewById(R.id.btnCancel).setOnClickListener(new CancelClickListener(this, dlg));
        ((CheckBox) lyt.findViewById(R.id.chkSportsChartRules))
                .setChecked(lineChart.isShowTargets());
        settingsView = lyt;
    }

    public void btnExportChart_onClick(View view) {
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(getResources()
                .getString(R.string.report_list_date_long_format));

        String monitorId = CheckDataHolder.getInstance().getTitle();
        // The image goes in a folder named by the session holder's title, with the screen title as
        // a subfolder; mkdirs leaves an existing folder as it is.
        String reportDir = monitorId + File.separatorChar + getTitle().toString();
        new File(reportDir).mkdirs();
        int i = 0;
        String photoFileName = null;
        // find a file name that is not taken yet
        for (;;) {
            photoFileName = reportDir + File.separatorChar + dateFormat.format(new Date())
                    + (i == 0 ? "" : ("_" + i)) + ".jpg";
            if (!new File(photoFileName).exists())
                break;
            i++;
        }
        boolean success = false;
        Bitmap img = lineChart.getChartBitmap();
        try {
            FileOutputStream fos = new FileOutputStream(photoFileName);
            // The chart is written as JPEG at quality 90. success is set only after the stream
            // closes, so a failure in either step leads to the error toast instead of sharing.
            img.compress(CompressFormat.JPEG, 90, fos);
            fos.close();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (success) {
            ShareUtils.share(this, getTitle().toString(), photoFileName);
        } else {
            ToastUtil.showToastRes(this, R.string.msg_chart_export_error);
        }
    }

    public void btnNextMonth_onClick(View view) {
        floatingToolbar.resetTimer();
        long days = daysBetween(null);
        // Pages are 30-day blocks over the full plan span. For example, 45 days gives ceil(1.5) =
        // 2 pages, so index 1 is the last. recycleBitmap drops the cached image so that
        // postInvalidate draws the new page.
        double pageCount = Math.ceil(days / 30.0);
        if (lineChart.getPageIndex() < pageCount - 1) {
            lineChart.recycleBitmap();
            lineChart.setPageIndex(lineChart.getPageIndex() + 1);
            lineChart.postInvalidate();
        } else {
            showTipRes(R.string.msg_sports_chart_is_last_page);
        }
    }

    public void btnPrevMonth_onClick(View view) {
        floatingToolbar.resetTimer();
        // Page 0 is the first page; going below it only shows a tip.
        if (lineChart.getPageIndex() > 0) {
            lineChart.recycleBitmap();
            lineChart.setPageIndex(lineChart.getPageIndex() - 1);
            lineChart.postInvalidate();
        } else {
            showTipRes(R.string.msg_sports_chart_is_first_page);
        }
    }

    @Override
    protected final void prepareExit() {
        floatingToolbar.stopTimer();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1 resets the chart to data type 1, the default view mode and page 0 before
        // setData. refreshChart runs after setData because its target lines and day counts read
        // the chart's new data.
        if (msg.what == 101) {
            floatingToolbar.fadeOut();
        } else if (msg.what == 1) {
            showContent();
            lineChart.recycleBitmap();
            lineChart.setDataType(1);
            lineChart.resetViewMode();
            lineChart.setPageIndex(0);
            lineChart.setData(chartSeriesA, userRecords, chartSeriesB, chartSeriesC);
            refreshChart();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lineChart.setLayoutParams(lp);
        } else if (msg.what == 2) {
            showContent();
            ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
        }
        // Returning false lets the Handler fall through to its own handleMessage, which does
        // nothing for a plain Handler.
        return false;
    }

    /**
     * The spinner value is parsed as an int data type. refreshChart runs before the redraw so the
     * new targets and message match what is drawn. The method returns true unconditionally.
     */
    final boolean applyChartSettings() {
        ExtSpinner selChartData = (ExtSpinner) settingsView.findViewById(R.id.selChartData);
        CheckBox chkRules = (CheckBox) settingsView.findViewById(R.id.chkSportsChartRules);
        lineChart.setDataType(Integer.parseInt(selChartData.getSelectedValue()));
        lineChart.setShowTargets(chkRules.isChecked());
        refreshChart();
        lineChart.recycleBitmap();
        lineChart.postInvalidate();
        return true;
    }

    /**
     * Counts whole days from begin to end; a null endDate means the plan's end date. Plans without
     * a stored id parse both dates from extras as midnight. The millisecond difference is
     * truncated by integer division, so a 36-hour span counts as 1 day.
     */
    private long daysBetween(Date endDate) {
        Date sDate = null;
        Date eDate = null;
        if (sportsData != null && sportsData.getId() > 0) {
            sDate = sportsData.getBeginDate();
            eDate = endDate != null ? endDate : sportsData.getEndDate();
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                sDate = dateFormat.parse(getIntent().getExtras().getString("beginDate")
                        + " 00:00:00");
                eDate = endDate != null ? endDate : dateFormat.parse(getIntent().getExtras()
                        .getString("endDate")
                        + " 00:00:00");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // 86,400,000 ms per day fits in an int, and the subtraction itself is done in long.
        return (eDate.getTime() - sDate.getTime()) / (1000 * 60 * 60 * 24);
    }

    /**
     * 计划期内的血压记录（第 9 类图表的数据），取自本地库。
     */
    static void loadBpSeries(SportsGuideLineChartActivity activity) {
        DatabaseHelper db = new DatabaseHelper(activity);
        activity.chartSeriesC = db.listBpRecords(CheckDataHolder.getInstance().getReport().getUser().getId(),
                activity.sportsData.getBeginDate(), activity.sportsData.getEndDate());
        db.close();
    }

    final void refreshChart() {
        // Targets are rebuilt from scratch on each call, and only for a stored plan (id above 0);
        // data types without a branch below get no target lines.
        lineChart.clearTargets();
        if (sportsData != null && sportsData.getId() > 0) {
            if (lineChart.getDataType() == 1) {
                lineChart.addTarget(sportsData.getDailySportsCalories());
            } else if (lineChart.getDataType() == 2) {
                // target heart-rate range derived from the maximum heart rate (220 - age)
                CheckRecord report = CheckDataHolder.getInstance().getReport();
                // Age counts the current calendar year inclusively (year minus birth year plus 1).
                // For age 40 the base is 180, so the upper line is 144 (0.8). The lower line is
                // 126 (0.7) on plan type 1 and 108 (0.6) otherwise, and plan type 3 lowers the
                // upper line to 126.
                int year = Calendar.getInstance().get(Calendar.YEAR);
                int age = year - report.getUser().getYearOfBirth() + 1;
                int bloodOxyMax = (int) (0.8f * (220 - age));
                int bloodOxyMin = (sportsData != null && sportsData.getId() > 0 && sportsData
                        .getPlanType() == 1) ? (int) ((220 - age) * 0.7f) : (int) (0.6f * (220 - age));
                if (sportsData != null && sportsData.getId() > 0
                        && sportsData.getPlanType() == 3) {
                    bloodOxyMax = (int) ((220 - age) * 0.7f);
                }

                lineChart.addTarget(bloodOxyMax);
                lineChart.addTarget(bloodOxyMin);
            } else if (lineChart.getDataType() == 3) {
                // The daily change needed to go from the current weight to the goal weight over
                // the plan's days.
                lineChart.addTarget((sportsData.getCurrentWeight() - sportsData.getGoalWeight())
                        / sportsData.getDays());
            } else if (lineChart.getDataType() == 7 && userRecords != null) {
                // Takes the height of the last record in userRecords with a positive height, or 0
                // when none has one. Both targets come from NativeFilter.c with that height, the
                // user's sex and a flag of 0 or 1.
                float minValue = 0;
                for (int i = userRecords.size() - 1; i >= 0; i--) {
                    UserSyncInfo info = (UserSyncInfo) userRecords.get(i);
                    if (info.getHeight() > 0) {
                        minValue = info.getHeight();
                        break;
                    }
                }
                NativeFilter miniFetus = new NativeFilter();
                UserInfo user = CheckDataHolder.getInstance().getReport().getUser();
                lineChart.addTarget(miniFetus.c(minValue, user.getSex(), 0));
                lineChart.addTarget(miniFetus.c(minValue, user.getSex(), 1));
            }
        }
        // Coverage is judged against the days elapsed since the plan began, not against the whole
        // plan.
        int daysInGrid = (int) daysBetween(new Date());
        int chartDays = lineChart.getDayCount();
        int daysInRange = lineChart.countValidDays();
        int days = lineChart.countDaysWithData();
        String msg = "";
        // Checks run in order. Fewer than 5 chart days, or fewer than 5 days with data, gives the
        // no-records text. Next, fewer chart days than 30% of elapsed days gives the
        // short-coverage text, e.g. 15 against 60 elapsed (threshold 18). Otherwise calorie charts
        // on plan type 2, and heart-rate charts, compare valid days with 90% of chart days.
        if (chartDays < 5 || days < 5) {
            msg = getResources().getString(R.string.msg_sports_chart_no_records);
        } else if (chartDays < daysInGrid * 0.3f) {
            msg = getResources().getString(R.string.sports_report_days_less_than30);
        } else {
            if (lineChart.getDataType() == 1) {
                if (sportsData != null && sportsData.getId() > 0
                        && sportsData.getPlanType() == 2) {
                    if (daysInRange < chartDays * 0.9f) {
                        msg = getResources().getString(
                                R.string.sports_report_calorie_valid_less_than90);
                    } else {
                        msg = getResources().getString(
                                R.string.sports_report_calorie_valid_more_than90);
                    }
                }
            } else if (lineChart.getDataType() == 2) {
                if (daysInRange < chartDays * 0.9f) {
                    msg = getResources().getString(
                            R.string.sports_report_heart_rate_valid_less_than90);
                } else {
                    msg = getResources().getString(
                            R.string.sports_report_heart_rate_valid_more_than90);
                }
            }
        }
        // An empty message, as for other data types or for calorie charts outside plan type 2,
        // hides the bottom report bar.
        if (msg.length() == 0) {
            findViewById(R.id.vw_sports_report_bottom).setVisibility(View.GONE);
        } else {
            findViewById(R.id.vw_sports_report_bottom).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtSportsReport)).setText(msg);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key only reveals the toolbar and consumes the event; other keys keep the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            floatingToolbar.fadeIn();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The chart is recognised by hash code, and only finger-up or cancel is handled. A touch
        // that misses every data point shows the toolbar. A hit shows the point's label near the
        // top, offset by 60 dp converted to pixels.
        if (v.hashCode() == lineChart.hashCode()
                && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            TouchPoint touchPoint = lineChart.findPoint(event.getX(), event.getY());
            if (touchPoint == null) {
                floatingToolbar.fadeIn();
            } else {
                ToastUtil.showToastTextAt(this, touchPoint.getLabel(), Toast.LENGTH_LONG,
                        Gravity.TOP, (int) (60 * getResources().getDisplayMetrics().density));
                lineChart.postInvalidate();
            }
        }
        // Returning false leaves the event unconsumed, so the chart view's own touch handling
        // still runs.
        return false;
    }

}
