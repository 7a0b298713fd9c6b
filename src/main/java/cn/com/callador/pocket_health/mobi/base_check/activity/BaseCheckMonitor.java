/*
 * Live monitoring screen for the base check: oxygen, heart rate and body temperature drawn on
 * chartView. After onConnected, a poll thread and a delayed message task run. Incoming summaries
 * and onResultReady switch the gray report button to the live one, and a ProgressMessageThread
 * then drives its blinking through message 23. prepareExit turns the chart's values and rules into
 * a Measurement. Depending on holder.getAge(), it stores the Measurement locally, queues it for
 * upload through netService, and posts an extended parameter set to the debug URL. testRunning and
 * finishSoundPlayed are shared between the callbacks to limit the finish prompt to once per
 * finished test.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckStatus;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.base_check.protocol.CheckResultInfo;
import cn.com.callador.pocket_health.mobi.base_check.report.ReportHelper;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ProgressBar;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class BaseCheckMonitor extends OxygenHeartRateActivity implements
        TaskCallback {

    /**
     * Created in onInit; holds the queued upload task that onResult starts on a new thread.
     */
    protected NetworkPrompt netService;

    /**
     * At most one is kept running: onConnected stops the old one before starting another, and
     * onSocketError and prepareExit stop it.
     */
    protected MonitorPollThread pollThread;
    /**
     * Replaced by a new thread only when none exists yet or the finish sound has just played.
     */
    private ProgressMessageThread refreshThread;
    /**
     * Latest summary whose average was between 36 and 42; only its fields feed the debug upload.
     */
    private CheckSummary lastTempResult;
    /**
     * Accumulated as "oxygen,heartRate" pairs joined by semicolons; null until the first
     * showResult call.
     */
    private String recentValues;
    /**
     * Set true by onResultReady, reset by onWaveStart; decides whether the report button warns
     * first.
     */
    private boolean testRunning;
    /**
     * Keeps hr_test_finished from playing more than once.
     */
    private boolean finishSoundPlayed;

    private void showReportButton() {
        // 改变按钮
        Button btnViewReport = (Button) findViewById(R.id.btnViewReport);
        Button btnGrayButton = (Button) findViewById(R.id.btnViewReportGray);
        btnViewReport.setVisibility(View.VISIBLE);
        btnGrayButton.setVisibility(View.GONE);
        // 开启按钮闪烁
        boolean state = false;
        // The finish prompt plays only once and only while a result is ready. In that case a fresh
        // blink thread is started even if one already exists.
        if (!finishSoundPlayed && testRunning) {
            enqueueAudio("audios/hr_test_finished", R.raw.click_01);
            finishSoundPlayed = true;
            state = true;
        }
        if (refreshThread == null || state) {
            refreshThread = new ProgressMessageThread(this);
            refreshThread.enableRunning();
            refreshThread.start();
        }
    }

    final void openReport() {
        stopMusic();
        // Clears the channel handler before leaving, so packets are not sent to this screen during
        // navigation.
        packetChannel.setHandler((Handler) null);
        Bundle bundle = new Bundle();
        // Throws if the starting intent carried no extras, since getExtras would then be null.
        bundle.putInt("user_id", getIntent().getExtras().getInt("user_id"));
        navigate(getReportClass(), bundle, false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.base_check_monitor;
    }

    @Override
    protected final void updateProgress(float percent) {
        ProgressBar progBar = (ProgressBar) findViewById(R.id.prog_bp_test);
        // The bar only moves forward. At 40, a call with 30 leaves it at 40, and only the text is
        // rewritten.
        if (progBar.getProgress() <= percent) {
            progBar.setProgress(0.0F, percent, 100.0F);
        }
        TextView txtProgress = (TextView) findViewById(R.id.txtBPProgress);
        // The text shows the bar's value rounded to a whole number, with a percent sign, in place
        // of ${PERCENT}. For example, 39.6 is shown as 40.
        txtProgress.setText(Html.fromHtml(getResources().getString(
                R.string.txt_bp_test_prog).replace(
                "${PERCENT}",
                new StringBuilder(String.valueOf(ChartUtils
                        .floatToString((float) Math.round(progBar.getProgress())))).append("%")
                        .toString())));
    }

    @Override
    protected final void onParserReady(CheckResultInfo testInfo) {
        // Both limits are parsed from string resources, which must hold numbers or parseFloat
        // throws.
        testInfo.setThresholds(
                Float.parseFloat(getResources().getString(
                        R.string.min_body_temperature)),
                Float.parseFloat(getResources().getString(
                        R.string.max_body_temperature)));
    }

    @Override
    public final void runTask(Runnable task) {
        // The given task is not run here. Status 8 makes onResult start netService's next pending
        // task on its own thread.
        onResult(8);
    }

    @Override
    protected final void showResult(float oxygen, float heartRate) {
        if (recentValues == null) {
            recentValues = "";
        }
        // For example, (98, 72) and then (97, 75) give "98.0,72.0;97.0,75.0".
        recentValues = new StringBuilder(String.valueOf(recentValues))
                .append(recentValues.length() == 0 ? "" : ";").append(oxygen)
                .append(",").append(heartRate).toString();
    }

    @Override
    public final void onResult(int status) {
        // Any status other than 8 ends the check through prepareExit.
        if (status == 8) {
            new Thread(netService.takeNextTask()).start();
        } else {
            prepareExit();
        }
    }

    @Override
    protected final void onHeartRateRules(List list) {
    }

    public void btnViewReportGray_onClick(View v) {
        ToastUtil.showToastRes(this, R.string.msg_view_report_waiting_for_data);
    }

    public void btnViewReport_onClick(View v) {
        // When the result is not ready yet and a heart rate was read, a message with a listener is
        // shown instead. In every other case the report opens directly.
        if (!testRunning && chartView.getHeartRateValue() > 0) {
            showMessageRes(R.string.msg_report_heart_rate_data_not_ok,
                    12,
                    new BaseCheckMonitorListener(this));
        } else {
            openReport();
        }
    }

    @Override
    protected final void onDataReceived(List results) {
        for (Object result : results) {
            CheckSummary temp = (CheckSummary) result;
            // The button switches when a summary has a count, or an average from 36 to 42, and its
            // total is not positive.
            if (temp.getCount() > 0
                    || (temp.getAverage() >= 36 && temp.getAverage() <= 42)) {
                if (temp.getTotal() <= 0) {
                    showReportButton();
                }
            }
            if (temp.getAverage() >= 36 && temp.getAverage() <= 42) {
                lastTempResult = temp;
            }
        }
    }

    @Override
    protected final void prepareExit() {
        // The first parser's reference and protocol version are read before super.prepareExit
        // runs. Both stay 0 when there is no parser.
        float n = 0;
        int protocol = 0;
        if (parsers != null && parsers.length > 0 && parsers[0] != null) {
            n = parsers[0].getReference();
            protocol = parsers[0].getProtocolVersion();
        }
        super.prepareExit();
        // Nothing is saved or sent unless at least one of the three values is positive.
        if (chartView.getOxygenValue() > 0 || chartView.getHeartRateValue() > 0 ||
                chartView.getTemperatureValue() > 0.0F) {
            CheckDataHolder holder = CheckDataHolder.getInstance();
            final CheckRecord report = holder.getReport();
            // The health level is the highest precision among the rules present. For example,
            // precisions 1, 2 and 0 give 2.
            int maxStatus = 0;
            if (chartView.getOxygenRule() != null) {
                maxStatus = chartView.getOxygenRule().getPrecision();
            }
            if (chartView.getHeartRateRule() != null) {
                maxStatus = Math.max(maxStatus, chartView.getHeartRateRule().getPrecision());
            }
            if (chartView.getTemperatureRule() != null) {
                maxStatus = Math.max(maxStatus, chartView.getTemperatureRule().getPrecision());
            }
            // Only users with a positive id are recorded.
            if (report.getUser().getId() > 0) {
                StringBuffer sb = new StringBuffer();

                // 取最近的 625 个波形点
                for (int i = heartRateHistory.size() - 625 - 1; i < heartRateHistory.size(); i++) {
                    if (i > 0) {
                        if (sb.length() > 0)
                            sb.append(",");
                        sb.append(heartRateHistory.get(i));
                    }
                }
                report.setTime(sb.toString());
                Measurement record = new Measurement();
                record.setUserId(report.getUser().getId());
                record.setOxygen(report.getRecordType());
                record.setHeartRate(report.getSequence());
                record.setBodyTemperature(report.getScore());
                record.setCheckDate(new Date());
                record.setHealthLevel(maxStatus);
                if (chartView.getOxygenRule() != null) {
                    record.setOxygenRuleId(chartView.getOxygenRule().getKind());
                }
                if (chartView.getHeartRateRule() != null) {
                    record.setHeartRateRuleId(chartView.getHeartRateRule().getKind());
                }
                if (chartView.getTemperatureRule() != null) {
                    record.setTemperatureRuleId(chartView.getTemperatureRule().getKind());
                }

                record.setWaveFormData(ReportHelper.getWaveFormData());

                // Age 0 saves only locally, 1 only uploads, and 2 does both.
                if (holder.getAge() == 0 || holder.getAge() == 2) {
                    DatabaseHelper db = new DatabaseHelper(this);
                    db.saveHealthCheck(record);
                    db.close();
                }
                if (holder.getAge() != 0) {
                    Map params = ReportHelper.buildUploadParams(record);
                    // The upload is queued first; checkNetwork then gets this activity as the
                    // callback that receives runTask and onResult.
                    netService.disableChecks();
                    netService.addPendingTask(new DataSyncTask2(this,
                            "saveHealthData", params, handler));
                    netService.checkNetwork(this, this, R.raw.net_conn_prompt_save);
                    // 发送完整的数据到调试服务器
                    params = ReportHelper.buildUploadParams(record);
                    sb.setLength(0);
                    for (Float point : (List<Float>) heartRateHistory) {
                        if (sb.length() > 0)
                            sb.append(",");
                        sb.append(point);
                    }
                    params.put("_oxygen", record.getOxygen());
                    params.put("_heart_rate", record.getHeartRate());
                    params.put("_body_temp", record.getBodyTemperature());
                    params.put("_wave_form_points", sb.toString());
                    params.put("_recent_values", recentValues);
                    params.put("_check_date", new Date());
                    // Whole seconds since startTime; for example, 95,400 ms gives 95.
                    params.put("_check_time",
                            (new Date().getTime() - startTime) / 1000);
                    // The temperature summary fields and the protocol are added only when a
                    // summary in the 36–42 range was seen.
                    if (lastTempResult != null) {
                        params.put("_emv_temperature", lastTempResult.getVariance());
                        params.put("_surf_temperature", lastTempResult.getMedian());
                        params.put("_r_value", lastTempResult.getMaximum());
                        params.put("_v_value", lastTempResult.getSpread());
                        params.put("_a_value", lastTempResult.getRatio());
                        params.put("_b_value", lastTempResult.getRate());
                        params.put("_c_value", lastTempResult.getWeight());
                        params.put("_protocol",
                                protocol);
                    }
                    params.put("_original_r", n);
                    params.put("_device_open_time", 0);
                    float[] qValues = CheckDataHolder.getInstance().getValues();
                    String qStr = "";
                    // Joined with commas; when no values are held, an empty string is sent.
                    if (qValues != null) {
                        for (int i = 0; i < qValues.length; i++) {
                            qStr = new StringBuilder(String.valueOf(qStr)).append(
                                    qStr.length() == 0 ? "" : ",").append(
                                    qValues[i]).toString();
                        }
                    }
                    params.put("_q_values", qStr);
                    String url = getResources().getString(R.string.web_url);
                    String serverName = url.substring("http://".length(), url
                            .indexOf('/', "http://".length()));
                    params.put("_server_ip", serverName);
                    params.put("_user_id", CheckDataHolder.getInstance()
                            .getReport().getUser().getRemoteUserId());
                    params.put("_health_level", record.getHealthLevel());
                    params.put("_oxygen_rule_id", record.getOxygenRuleId());
                    params.put("_heart_rate_rule_id", record.getHeartRateRuleId());
                    params.put("_body_temp_rule_id", record.getTemperatureRuleId());
                    // Posted on its own thread to the debug URL, outside netService's queue.
                    new Thread(new DataSyncTask(getApplicationContext(), params,
                            new StringBuilder(String.valueOf(getResources().getString(
                                    R.string.ph_debug_url))).append(
                                    "/mobiDataSync.action?method=" +
                                            "saveHealthCheckParams")
                            .toString())).start();
                }
            }
        }
        // Runs whether or not anything was saved.
        if (pollThread != null) {
            pollThread.setRunning(false);
        }
    }

    @Override
    protected void onInit() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Scales relative to a 540 by 960 layout; a 1080 by 1920 screen gives 2.0 on both axes.
        float scaleX = 1.0f * dm.widthPixels / 540;
        float scaleY = 1.0f * dm.heightPixels / 960;
        chartView.setWidthRatio(scaleX);
        chartView.setHeightRatio(scaleY);

        netService = new NetworkPrompt();
        // Reminders are turned off from the start; disableChecks is added later, in prepareExit.
        netService.disableRemind();
        testRunning = false;

        stopMusic();
    }

    @Override
    protected final void onConnected() {
        super.onConnected();
        // Stops any earlier poll thread so a reconnect does not leave two running.
        if (pollThread != null)
            pollThread.setRunning(false);
        pollThread = new MonitorPollThread(this, "audios/hr_input_finger");
        pollThread.setRunning(true);
        pollThread.start();
        new Thread(new DelayedMonitorMessageTask(this)).start();
    }

    @Override
    protected final void onWaveStop() {
        Button btnViewReport = (Button) findViewById(R.id.btnViewReport);
        // The finger-out prompt plays only while sampling runs and no result button has appeared.
        if (btnViewReport.getVisibility() == View.GONE &&
                sampleThread != null && sampleThread.isRunning()) {
            stopMusic();
            queue("audios/finger_out");
        }
    }

    @Override
    protected final void onWaveStart() {
        // A new wave means no result yet, so the gray button returns and the next result may warn
        // again.
        testRunning = false;
        Button btnViewReport = (Button) findViewById(R.id.btnViewReport);
        Button btnGrayButton = (Button) findViewById(R.id.btnViewReportGray);
        btnViewReport.setVisibility(View.GONE);
        btnGrayButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected final int getChartViewId() {
        return R.id.chartView;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 23 carries a flag. Even values set the pressed style and odd values the normal
        // one, so alternating flags make the button blink.
        if (msg.what == 23) {
            Button btnViewReport = (Button) findViewById(R.id.btnViewReport);
            // While the live button is hidden, false is returned at once and the base handler does
            // not see the message.
            if (btnViewReport.getVisibility() == View.GONE) {
                return false;
            }
            int flag = msg.getData().getInt("flag");
            if (flag % 2 == 0) {
                btnViewReport.setTextColor(Color.parseColor("#ffced7"));
                btnViewReport.setBackgroundResource(R.drawable.btn_green_pressed);
            } else {
                btnViewReport.setTextColor(getResources().getColor(R.color.text_color));
                btnViewReport.setBackgroundResource(R.drawable.btn_green);
            }
        } else if (msg.what == 24) {
            // updateProgress only raises the bar, so this resets the bar only when it is already
            // at 0; otherwise it rewrites the text.
            updateProgress(0);
        }
        return super.handleMessage(msg);
    }

    @Override
    protected String getHelpText() {
        return getResources().getString(R.string.msg_bt_init_tip_oxygen);
    }

    @Override
    protected CheckStatus getCheckStatus() {
        CheckStatus status = new CheckStatus();
        status.setLabel("base_check");
        // Each positive value marks its measurement. Its rule's precision of 1 or 2 then selects
        // an extra mark, and any other precision adds none. Each rule must be set whenever its
        // value is positive, since it is read without a null check.
        if (chartView != null) {
            if (chartView.getOxygenValue() > 0) {
                status.markDone();
                if (chartView.getOxygenRule().getPrecision() == 1) {
                    status.markReviewed();
                } else if (chartView.getOxygenRule().getPrecision() == 2) {
                    status.markSynced();
                }
            }
            if (chartView.getHeartRateValue() > 0) {
                status.markSkipped();
                if (chartView.getHeartRateRule().getPrecision() == 1) {
                    status.markPrinted();
                } else if (chartView.getHeartRateRule().getPrecision() == 2) {
                    status.markUploaded();
                }
            }
            if (chartView.getTemperatureValue() > 0.0F) {
                status.setProgress(1);
                if (chartView.getTemperatureRule().getPrecision() == 1) {
                    status.setPriority(1);
                } else if (chartView.getTemperatureRule().getPrecision() == 2) {
                    status.setTotal(1);
                }
            }
        }
        return status;
    }

    /**
     * openReport navigates to this class; overriding it changes which report opens.
     */
    protected Class getReportClass() {
        return BaseCheckReport.class;
    }

    @Override
    protected final void onSocketError() {
        if (pollThread != null)
            pollThread.setRunning(false);
        // The poll thread is stopped before the failure handling runs.
        onSocketFailure();
    }

    @Override
    protected final void onResultReady() {
        // Set before showReportButton, so the finish prompt and a new blink thread start on this
        // first ready result.
        testRunning = true;
        showReportButton();
    }

    @Override
    protected final void onFirstData() {
        // Cuts the finger prompt short so the testing prompt plays next.
        stopMusic();
        queue("audios/hr_testing");
    }
}
