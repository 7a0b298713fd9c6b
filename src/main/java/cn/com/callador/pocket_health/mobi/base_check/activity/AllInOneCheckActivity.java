/*
 * Runs one combined body check: heart rate and blood oxygen from two-channel wave bytes, blood
 * pressure either from a record fetched by RecordLoader or from pulse peaks, body temperature from
 * incoming summaries, and an ECG trace. onInit sets up all buffers and rules, then either shows
 * the medical history panel or calls startCheck directly. RecordLoader answers through
 * handleMessage (message 23), which fixes the pressure source and starts searching. The base class
 * then feeds data through the overridden callbacks. Each callback sets bits in flags and calls
 * updateProgress, which turns those bits into a percentage and unlocks the report. prepareExit
 * copies the results into the shared CheckDataHolder report and queues a save task behind a
 * network check.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckData;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckStatus;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi.base_check.report.ValueConverter;
import cn.com.callador.pocket_health.mobi.bp.activity.BPCheckAndCommonUIActivity;
import cn.com.callador.pocket_health.mobi.bp.activity.BpCheckDelayThread;
import cn.com.callador.pocket_health.mobi.bp.activity.BpCheckProgressThread;
import cn.com.callador.pocket_health.mobi.bp.activity.BpCheckTimerThread;
import cn.com.callador.pocket_health.mobi.bp.calc.BpRangeConfig;
import cn.com.callador.pocket_health.mobi.bp.calc.BpTestStatus;
import cn.com.callador.pocket_health.mobi.bp.calc.PeakTracker;
import cn.com.callador.pocket_health.mobi.bp.calc.ResultLists;
import cn.com.callador.pocket_health.mobi.bp.calc.SyncLists;
import cn.com.callador.pocket_health.mobi.bp.model.Measurement;
import cn.com.callador.pocket_health.mobi.bp.model.Reading;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.service.RecordLoader;
import cn.com.callador.pocket_health.mobi.bp.widget.WeveFormView;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.ecg.report.EcgRemarkBuilder;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.signal.jni.NativeOxygen;
import cn.com.callador.pocket_health.mobi.signal.jni.SignalFilter;
import cn.com.callador.pocket_health.mobi.system.model.HelpConf;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ProgressBar;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements TaskCallback so that NetworkPrompt can call back into onResult and runTask once its
 * network check is done.
 */
public class AllInOneCheckActivity extends BPCheckAndCommonUIActivity implements
        TaskCallback {

    // 处理血压计的变量
    private BpCheckProgressThread progressThread;
    /**
     * Started in startCheck and stopped in prepareExit.
     */
    private BpCheckTimerThread timerThread;
    private RecordLoader recordLoader;
    /**
     * Each entry is a comma-joined snapshot of pendingPulses, added by drawFilteredWave.
     * saveRecord stores the middle entry as the record's pulse points.
     */
    List valueStrings; // 脉搏的值
    /**
     * Each entry is a comma-joined pressure window kept by onSecondValues. The count drives the
     * ECG bit (16) at 20 entries, and prepareExit stores the middle entry as the ECG wave data.
     */
    private List sampleStrings; // 血压的值
    /**
     * Makes the finish sound, the report button switch and the progress thread start run only once
     * in updateProgress.
     */
    private boolean audioPlayed;
    /**
     * Records from the latest waveform match in onSecondValues. The old list is cleared before it
     * is replaced.
     */
    private List records;
    /**
     * Filtered pulse values, one for every second raw value, capped at 312 entries by onRawValue.
     */
    private List pendingPulses;
    /**
     * Counts raw values so that only even positions are filtered. It wraps at 65536, which keeps
     * the even/odd alternation intact.
     */
    private int pulseIndex = 0;
    /**
     * Its error flag is set by onIdleTimeout and cleared by the first valid pressure reading.
     * While it is set, the finger-out prompt is suppressed and the report button can be shown
     * early.
     */
    private BpTestStatus testStatus;
    /**
     * Pressure source from RecordLoader. It is replaced by a 120/70 placeholder when no usable
     * record exists for a real user.
     */
    Measurement measurement;
    /**
     * Filter state is shared across every call to onRawValue and is flushed once in onInit.
     */
    private SignalFilter pulseFilter = new SignalFilter();
    /**
     * Created lazily by saveRecord or showPressureAndPulse, then finished with levels in
     * prepareExit and read by getCheckStatus.
     */
    private Record record;
    /**
     * Redrawn one ECG sample at a time in onSecondValue.
     */
    private WeveFormView ecgWaveForm;
    private TextView txtSbp;
    private TextView txtDbp;
    // 处理脉搏、心率的变量
    private NativeOxygen oxygenCalc = new NativeOxygen();
    /**
     * One converter per channel turns the combined two-byte raw values into the floats that are
     * analysed.
     */
    private ValueConverter sysConverter, diaConverter;
    /**
     * Raw and converted values for the first channel. Together with the second channel's lists
     * they form a 625-sample window that slides forward by 125 samples.
     */
    private List sysRaw, sysValues;
    private List diaRaw, diaValues;
    /**
     * Accepted heart-rate scores. The first four are averaged, and afterwards the list is held at
     * 13 entries at most.
     */
    protected List recentMeans;
    /**
     * A positive value counts consecutive scores that differ from currentMean by more than 3. A
     * negative value counts consecutive scores within 3 of it.
     */
    private int trendCounter = 0;
    /**
     * 体征的报告<br/>
     * 切记不要更改顺序<br/>
     * 以便于下面的判断<br/>
     * 格式<br/>
     * {@value 1}：血氧的记录<br/>
     * {@value 2}：心率的记录<br/>
     * {@value 4}：体温的记录<br/>
     * {@value 8}：血压的记录<br/>
     * {@value 16}：心电的记录<br/>
     * {@value 32}：报告已显示<br/>
     * {@value 64}:询问是否测量体温<br/>
     */
    private int flags;
    private ProgressBar progressBar;
    /**
     * Created in onInit with a start date. onSecondValues adds remarks to it, and prepareExit sets
     * its end date and wave data.
     */
    private EcgRecord ecgRecord;

    /**
     * Looks up a Reading by value. Type 1 is used for systolic and type 2 for diastolic, and each
     * Reading carries a colour label and a confidence level.
     */
    private BpRangeConfig rangeConfig;
    /**
     * Smoothed heart rate, seeded from the first four scores and then replaced by later scores
     * according to trendCounter.
     */
    private float currentMean;
    /**
     * Rule lists for heart rate, oxygen and temperature, chosen in onInit by the user's age and
     * sex and searched with CheckRulesLoader.findRule.
     */
    List heartRateRanges;
    List oxygenRanges;
    List tempRanges;
    /**
     * Holds the pending save task and calls back through onResult once the network has been
     * checked.
     */
    private NetworkPrompt networkPrompt;

    /**
     * Fed by showProgress. Its peak count supplies up to 60 progress points, and 22 peaks is
     * treated as enough to estimate pressure.
     */
    private PeakTracker peakTracker;

    /**
     * Comma-joined ECG samples from onSecondValue, sent in the error log by onIdleTimeout.
     */
    StringBuffer ecgWaves;
    /**
     * Every raw pulse value, comma-joined, including the odd-position values that are not
     * filtered.
     */
    StringBuffer pulseWaves;
    /**
     * Pairs written as "dbp,sbp;" by showPressure. Note that the order is diastolic first.
     */
    StringBuffer pressurePairs;
    /**
     * Pairs written as "sys,dia;" for each in-range pressure reading.
     */
    StringBuffer tempPairs;

    /**
     * <b>function:</b>启动体征检测
     */
    private void startCheck() {
        // The timer starts on every call, whether or not a device connection is already running.
        timerThread = new BpCheckTimerThread(this);
        timerThread.start();
        // When the packet channel is already running, the search starts at once. Otherwise the
        // search starts later, once RecordLoader posts message 23.
        if (packetChannel != null && packetChannel.getRunning()) {
            startSearch();
        } else {
            hideMedicalHistoryRemark();
        }
        // RecordLoader posts its result to handler, and handleMessage reads it on message 23. The
        // correction type defaults to 1 when the intent lacks it.
        recordLoader = new RecordLoader(this, handler, false,
                getIntent().getIntExtra("correctType", 1));
        new Thread(recordLoader).start();
        findViewById(R.id.vw_trend_medical_history_remark).setVisibility(
                View.GONE);
    }

    /**
     * <b>function</b>:保存血压信息
     */
    private void saveRecord() {
        // Guest users (id 0 or below) never get a stored Record.
        if (CheckDataHolder.getInstance().getReport().getUser().getId() > 0) {
            if (record == null) {
                record = new Record();
                record.setUserId((long) CheckDataHolder.getInstance()
                        .getReport().getUser().getId());
                record.setCheckDate(new Date());
            }
            // The heart rate is the average of the values collected by onMeanEstimate, for example
            // (70+72+75)/3 = 72.33, stored as 72. An empty list gives 0f/0 = NaN, which the int
            // cast turns into 0.
            float sum = 0;
            for (Integer value : (List<Integer>) rawSamples) {
                sum += value;
            }
            record.setHeartRate((int) (sum / rawSamples.size()));
            // Status 1 marks pressure taken from a loaded record. Status 0 marks the peak-based
            // path, which also stores the trimmed mean from the peak tracker as PTT.
            if (hasBpInput) {
                record.setStatus(1);
            } else {
                record.setStatus(0);
                record.setPtt(peakTracker.getTrimmedMean());
            }
            // Takes the middle snapshot: with 5 entries this is index 2, and with 4 entries it is
            // index 2 as well.
            String remark = (String) valueStrings.get(valueStrings.size() / 2);
            record.setPulsePoints(remark);
            record.setEcgPoints((String) sampleStrings.get(sampleStrings
                    .size() / 2));
        }
    }

    /**
     * <b>function</b>:更新进度条的进度
     */
    private void updateProgress() {
        // Temperature adds 10 points, but only while its chart is visible and bit 4 (temperature
        // recorded) is set.
        int p = ((LinearLayout) findViewById(R.id.vw_health_chart_temperature))
                .getVisibility() == View.GONE ? 0 : ((flags & 4) == 4 ? 10 : 0);
        // Pulse peaks fill up to 60 points in steps of 60/22. For example, 11 peaks give 30.
        float progressNum = (peakTracker.getPeaks().size() * 60) / 22F;
        if (progressNum > 60.0F) {
            progressNum = 60.0F;
        }
        // p is an int, so the compound add truncates. For example, 5 peaks give 13.63, which adds
        // 13.
        p += progressNum;

        // Blood pressure counts as settled when bit 8 is set, or at once for a guest user.
        boolean isSave = (flags & 8) == 8
                || CheckDataHolder.getInstance().getReport().getUser().getId() <= 0;
        // Oxygen (bit 1), heart rate (bit 2) and ECG (bit 16) add 10 each. Together with 10 for
        // temperature and 60 for peaks, the total tops out at 100.
        if ((flags & 1) == 1) {
            p += 10F;
        }
        // 血氧、温度、血压、脉搏组成
        if ((flags & 2) == 2) {
            p += 10F;
        }
        if ((flags & 16) == 16) {
            p += 10F;
        }

        TextView progress = (TextView) findViewById(R.id.txtBPProgress);
        // Multiplying by 100 and dividing by 100f only converts p to a float; the value is
        // unchanged.
        float process = p * 100 / 100f;
        float percent = process > 100 ? 100 : process;
        progress.setText(getResources().getString(R.string.txt_bp_test_prog)
                .replace("${PERCENT}",
                        ChartUtils
                                .floatToString((float) Math.round(percent))
                                + "%"));

        progressBar.setProgress(0, p, 100);

        // After 22 peaks without a loaded pressure record, every progress update re-saves the
        // record.
        if (peakTracker.getPeaks().size() >= 22 && !hasBpInput) {
            saveRecord();
        }

        // Without temperature, exactly 90 can only be reached with the full 60 peak points plus
        // all three 10-point bits. Bit 64 makes the temperature question appear once.
        if ((flags & 4) != 4 && percent == 90F && (flags & 64) != 64) {
            showMessageRes(R.string.all_in_one_ask_temp_check, 3,
                    new AllInOneViewReportListener(this));
            flags = flags | 64;
        }

        // Unlocks the report once oxygen, heart rate and ECG are done and pressure is settled.
        if ((flags & 1) == 1 && (flags & 2) == 2 && isSave
                && (flags & 16) == 16) {
            if (!audioPlayed) {
                enqueueAudio("audios/hr_test_finished", R.raw.click_01);
                audioPlayed = true;
                Button btnViewReport = (Button) findViewById(R.id.btnViewReport);
                Button btnViewReportGray = (Button) findViewById(R.id.btnViewReportGray);
                btnViewReport.setVisibility(View.VISIBLE);
                btnViewReportGray.setVisibility(View.GONE);
                progressThread = new BpCheckProgressThread(this);
                progressThread.activate();
                progressThread.start();
            }
            // At 100 percent the report opens on its own. btnViewReport_onClick guards against
            // opening it twice.
            if (percent >= 100) {
                btnViewReport_onClick(null);
            }
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.all_in_one_check_activity;
    }

    List rawSamples;

    // 绘制血压波形
    @Override
    protected final void showPressure(float dbp, float sbp) {
        // Only builds the text log; nothing is drawn here.
        pressurePairs.append(dbp).append(",").append(sbp).append(";");
    }

    // 显示血压、脉搏
    @Override
    protected final void showPressureAndPulse(final float systolic,
                                              final float diastolic, float pulse) {
        // Pressure values are shown only when a loaded record supplied the pressure source.
        if (hasBpInput) {
            // Colours each number with the colour label of the range it falls in.
            Reading confidence = rangeConfig.findRangeByValue(systolic, 1);
            if (confidence != null) {
                txtSbp.setTextColor(Color.parseColor(confidence.getLabel()));
            }
            Reading pulseConfidences = rangeConfig.findRangeByValue(diastolic,
                    2);
            if (pulseConfidences != null) {
                txtDbp.setTextColor(Color.parseColor(pulseConfidences
                        .getLabel()));
            }

            // The text box still holds non-numeric text (the waiting text or an out-of-range
            // label), so this reading is treated as the first valid one.
            boolean isFirst = false;
            try {
                Integer.parseInt(txtSbp.getText().toString());
            } catch (Exception e) {
                isFirst = true;
            }

            boolean isLow = false;
            txtSbp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            txtDbp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            // Accepted display ranges are systolic 80–250 and diastolic 50–130. Values outside
            // them show a low or high label at 24sp, and the reading is not stored.
            if (systolic < 80) {
                txtSbp
                        .setText(getResources().getString(
                                R.string.lbl_body_temp_low));
                txtSbp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                isLow = true;
            } else if (systolic > 250) {
                txtSbp.setText(getResources().getString(
                        R.string.lbl_body_temp_high));
                txtSbp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                isLow = true;
            } else {
                txtSbp.setText(ChartUtils.floatToString((float) Math
                        .round(systolic)));
            }

            if (diastolic < 50) {
                txtDbp
                        .setText(getResources().getString(
                                R.string.lbl_body_temp_low));
                txtDbp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                isLow = true;
            } else if (diastolic > 130) {
                txtDbp.setText(getResources().getString(
                        R.string.lbl_body_temp_high));
                txtDbp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                isLow = true;
            } else {
                txtDbp.setText(ChartUtils.floatToString((float) Math
                        .round(diastolic)));
            }

            // isLow is true for any out-of-range value, high or low. In that case an error sound
            // is queued through a broadcast instead of storing the reading.
            if (isLow) {
                Intent intent = new Intent(this.getPackageName()
                        + ".AddMusicQueue");
                intent.putExtra("resId", R.raw.error);
                sendBroadcast(intent);
            } else {
                ImageView imgSbp = (ImageView) findViewById(R.id.imgSbp);
                // Confidence levels 1 and 2 show the laughing face; any other level shows the
                // crying face.
                imgSbp
                        .setImageResource(confidence.getConfidence() != 1
                                && confidence.getConfidence() != 2 ? R.drawable.cry
                                : R.drawable.laugh);
                imgSbp.postInvalidate();

                ImageView imgDbp = (ImageView) findViewById(R.id.imgDbp);
                imgDbp
                        .setImageResource(pulseConfidences.getConfidence() != 1
                                && pulseConfidences.getConfidence() != 2 ? R.drawable.cry
                                : R.drawable.laugh);
                imgSbp.postInvalidate();
                // The pulse value is stored as PTT only when this call is the one that creates the
                // record.
                if (record == null) {
                    record = new Record();
                    record.setUserId((long) CheckDataHolder.getInstance()
                            .getReport().getUser().getId());
                    record.setPtt(pulse);
                }
                record.setSbp(systolic);
                record.setDbp(diastolic);
                record.setCheckDate(new Date());
                // The record is saved when the progress bar is already full or when this is the
                // first valid reading.
                if (progressBar.getProgress() >= 100 || isFirst) {
                    saveRecord();
                }

                // The first valid reading marks pressure as done (bit 8) and clears the test error
                // flag.
                if (isFirst) {
                    if ((flags & 8) != 8) {
                        flags = flags | 8;
                    }
                    updateProgress();
                    testStatus.setErrorFlag(false);
                }
                tempPairs.append(systolic).append(",").append(diastolic)
                        .append(";");
            }

        }
    }

    @Override
    protected final void showProgress(float data, int size) {
        // The size argument is ignored; every call adds one sample and recomputes progress.
        peakTracker.addSample(data);
        updateProgress();
    }

    @Override
    public final void onResult(int reason) {
        // Reason 8 runs the next task queued in NetworkPrompt on a new thread. Any other reason
        // restarts the device search.
        if (reason == 8) {
            new Thread(networkPrompt.takeNextTask()).start();
        } else {
            startSearch();
        }
    }

    @Override
    public final void runTask(Runnable runnable) {
        // The given runnable is ignored. The next queued task is run through onResult(8) instead.
        onResult(8);
    }

    /**
     * <b>function:</b>绘制心率与脉搏波形
     */
    @Override
    protected final void handleWaveBytes(byte[] bytes, int length) {
        super.handleWaveBytes(bytes, length);
        // The first channel is built from bytes 0–1 and the second from bytes 4–5.
        int i = combineBytes(bytes[0], bytes[1]);
        sysRaw.add(i);
        float sysValue = sysConverter.convert(i);
        sysValues.add(sysValue);
        int j = combineBytes(bytes[4], bytes[5]);
        diaRaw.add(j);
        float diaValue = diaConverter.convert(j);
        diaValues.add(diaValue);

        // The window is analysed once it holds 625 samples. After the analysis, 125 samples are
        // dropped, so each later analysis comes after 125 new samples and overlaps the previous
        // window by 500.
        if (sysRaw.size() == 625) {
            // Four rate estimates are made: synced and pending for each channel. After sorting,
            // the two middle values are compared.
            float[] means = new float[4];
            List sysValuesCopy = new ArrayList();
            sysValuesCopy.addAll(sysValues);
            SyncLists sysLists = waveView.analyze(sysValuesCopy);
            means[0] = waveView.computePulseRate(sysLists.getSynced());
            means[1] = waveView.computePulseRate(sysLists.getPending());
            List diaValuesCopy = new ArrayList();
            diaValuesCopy.addAll(diaValues);
            SyncLists diaLists = waveView.analyze(diaValuesCopy);
            means[2] = waveView.computePulseRate(diaLists.getSynced());
            means[3] = waveView.computePulseRate(diaLists.getPending());
            Arrays.sort(means);
            float score = 0;

            // The score is accepted only when the two middle estimates agree within 1. For
            // example, sorted [71, 72.2, 72.8, 90] gives a score of 72.5; a score of 0 means the
            // window is rejected.
            if (Math.abs(means[2] - means[1]) < 1) {
                score = (means[2] + means[1]) / 2f;
            }

            if (score != 0) {
                // Only the very first accepted score is raised to a floor of 60.
                if (recentMeans.size() == 0 && score < 60) {
                    score = 60;
                }

                // The first four scores are averaged into currentMean. For example, 70, 72, 74 and
                // 72 give 72.
                if (recentMeans.size() <= 3) {
                    recentMeans.add(score);
                    float total = 0;
                    for (Float meanValue : (List<Float>) recentMeans) {
                        total += meanValue;
                    }
                    currentMean = (total / recentMeans.size());
                } else {
                    // A score more than 3 away from currentMean replaces it only after 5 such
                    // scores in a row.
                    if (Math.abs(score - currentMean) > 3.0F) {
                        if (trendCounter < 0) {
                            trendCounter = 0;
                        }

                        trendCounter += 1;
                        if (trendCounter >= 5) {
                            currentMean = score;
                            trendCounter = 0;
                        }
                    } else {
                        // An in-range score right after a deviating streak replaces currentMean at
                        // once. Otherwise the count drops by one per in-range score, and
                        // currentMean is replaced every second one (-1, then -2).
                        if (trendCounter > 0) {
                            currentMean = score;
                            trendCounter = 0;
                        }
                        trendCounter -= 1;
                        if (trendCounter <= -2) {
                            currentMean = score;
                            trendCounter = 0;
                        }
                    }

                    // Removing before adding keeps the list at 13 entries once it has grown that
                    // large.
                    if (recentMeans.size() > 12) {
                        recentMeans.remove(0);
                    }
                    recentMeans.add(score);
                }

                // Copies both channels into int arrays for the native oxygen calculation. Both
                // lists hold 625 entries here because they grow and shrink together.
                int[] rawData = new int[sysRaw.size()];
                int[] rawData2 = new int[diaRaw.size()];
                for (int k = 0; k < rawData.length; k++) {
                    rawData[k] = (Integer) sysRaw.get(k);
                    rawData2[k] = (Integer) diaRaw.get(k);
                }
                int oxygen = oxygenCalc.calcOxygen(rawData, rawData2,
                        (int) score);
                // Values are shown only when a smoothed mean exists and the native calculation
                // returned a positive oxygen value.
                if (currentMean > 0 && oxygen > 0) {
                    TextView txtHeartRate = (TextView) findViewById(R.id.txtHeartRate);
                    float heartRate = score;
                    float oxygenRate = oxygen;
                    // The displayed heart rate is this window's score, not the smoothed
                    // currentMean.
                    txtHeartRate.setText("" + Math.round(heartRate)); // 四舍五入
                    CheckData cData = CheckRulesLoader.findRule(Math.round(heartRate),
                            heartRateRanges);
                    ImageView imgHeartRate = (ImageView) findViewById(R.id.imgHeartRate);
                    // Precision 0 from the matched rule means a normal value.
                    if (cData.getPrecision() == 0) {
                        imgHeartRate.setImageResource(R.drawable.laugh);
                        txtHeartRate.setTextColor(getResources().getColor(
                                R.color.health_chart_num));
                    } else {
                        imgHeartRate.setImageResource(R.drawable.cry);
                        txtHeartRate.setTextColor(getResources().getColor(
                                R.color.health_chart_err_num));
                    }
                    // 体测报告传值
                    CheckDataHolder.getInstance().getReport().setSequence(
                            Math.round(heartRate));
                    CheckDataHolder.getInstance().getReport().setNote(
                            cData.getLabel());

                    TextView txtOxygen = (TextView) findViewById(R.id.txtOxygen);
                    txtOxygen.setText("" + Math.round(oxygenRate));
                    CheckData oData = CheckRulesLoader.findRule(Math
                            .round(oxygenRate), oxygenRanges);
                    ImageView imgOxygen = (ImageView) findViewById(R.id.imgOxygen);
                    if (oData.getPrecision() == 0) {
                        imgOxygen.setImageResource(R.drawable.laugh);
                        txtOxygen.setTextColor(getResources().getColor(
                                R.color.health_chart_num));
                    } else {
                        imgOxygen.setImageResource(R.drawable.cry);
                        txtOxygen.setTextColor(getResources().getColor(
                                R.color.health_chart_err_num));
                    }
                    // 体测报告传值
                    CheckDataHolder.getInstance().getReport().setRecordType(
                            Math.round(oxygenRate));
                    CheckDataHolder.getInstance().getReport().setName(
                            oData.getLabel());

                    updateProgress();
                    // The smoothed heart rate (total) and the oxygen value (count) are passed
                    // through onDataReceived and then drawn on the chart.
                    List temp = new ArrayList();
                    CheckSummary checkSummary = new CheckSummary();
                    checkSummary.setTotal(Math.round(currentMean));
                    checkSummary.setCount(oxygen);
                    temp.add(checkSummary);
                    onDataReceived(temp);
                    if (chartView != null) {
                        chartView.updateOxygen(checkSummary.getCount());
                        chartView.updateHeartRate(checkSummary.getTotal());
                    }
                }
                // Once at least 12 scores exist, oxygen and heart rate are both marked done if the
                // last 8 rounded scores span 3 or less. For example, 71 to 74 passes.
                if (recentMeans.size() >= 12) {
                    float max = -Integer.MAX_VALUE;
                    float min = Integer.MAX_VALUE;
                    for (int i1 = 0; i1 < 8; i1++) {
                        float mean = (Float) recentMeans.get(recentMeans.size() - i1
                                - 1);
                        max = Math.max(mean, max);
                        min = Math.min(mean, min);
                    }
                    if (Math.round(max) - Math.round(min) <= 3) {
                        if ((flags & 1) != 1) {
                            flags = flags | 1;
                        }
                        if ((flags & 2) != 2) {
                            flags = flags | 2;
                        }
                        updateProgress();
                    }
                }
            } else {
                // A rejected window extends an in-range streak, so the next in-range score reaches
                // -2 and snaps currentMean to itself.
                if (trendCounter < 0) {
                    trendCounter -= 1;
                }
            }

            // Drops the oldest 125 samples from all four lists so that they stay the same length.
            int k = 0;
            while (k < 625 / 5) { // 125
                sysValues.remove(0);
                sysRaw.remove(0);
                diaValues.remove(0);
                diaRaw.remove(0);
                k++;
            }
        }
    }

    private List samples;

    /**
     * <b>function</b>:绘制心电波形
     */
    @Override
    protected final void drawFilteredWave(List ecgValues) {
        // The synced result is kept in samples for the next onSecondValues call.
        if (samples != null)
            samples.clear();
        samples = waveView.analyze(ecgValues).getSynced();
        StringBuffer values = new StringBuffer();
        int i = 0;
        // Snapshots the current filtered pulses. Before any pulse has arrived, an empty string is
        // added.
        while (pendingPulses != null && i < pendingPulses.size()) {
            if (i > 0) {
                values.append(",");
            }
            values.append(pendingPulses.get(i));
            i++;
        }
        valueStrings.add(values.toString());
    }

    @Override
    protected final void onRawValue(int i) {
        // Every raw value is logged, before the even/odd filtering.
        if (pulseWaves.length() > 0) {
            pulseWaves.append(",");
        }
        pulseWaves.append(i);
        // Only even positions go through the FIR filter and then the moving average.
        if (pulseIndex % 2 == 0) {
            int j = pulseFilter.fir(i);
            int k = pulseFilter.ma(j);
            if (pendingPulses == null) {
                pendingPulses = new ArrayList();
            }
            pendingPulses.add(k);
            if (pendingPulses.size() > 300 + 12) {
                pendingPulses.remove(0);
            }
        }
        pulseIndex++;
        if (pulseIndex == 1024 * 64) {
            pulseIndex = 0;
        }
        // The first raw value marks the test start time, which onIdleTimeout uses for the elapsed
        // milliseconds. It also swaps any playing music for the testing prompt.
        if (startTime == 0) { // 第一次指诊
            startTime = new Date().getTime();
            if (audioState == 1) {
                stopMusic();
            }
            queue("audios/hr_testing");
        }
    }

    /**
     * <b>function</b>:处理收到的血压波形数据
     */
    @Override
    protected final void onSecondValues(List pressures) {
        ResultLists resultList = waveView.findWaveform(pressures);
        // No matching waveform counts as an idle tick in the base class.
        if (resultList == null) {
            super.tickIdle();
        } else {
            if (records != null) {
                records.clear(); // 清空集合中的值
            }
            records = resultList.getRecords();
            // The base class processes the samples; the systolicEstimate and diastolicEstimate
            // values compared next are read after this call.
            super.processSamples(measurement, samples, records);
            // A pressure window is kept only when the two estimates lie within 8 of each other.
            if (Math.abs(systolicEstimate - diastolicEstimate) <= 8) {
                StringBuffer values = new StringBuffer();
                for (Integer value : (List<Integer>) pressures) {
                    if (values.length() > 0) {
                        values.append(",");
                    }
                    values.append(value.toString());
                }
                sampleStrings.add(values.toString());
            }
            // Once more than two windows are kept, ECG remarks are added when the estimates agree
            // within 5. At 20 kept windows, the ECG part (bit 16) is complete.
            if (sampleStrings.size() > 2) {
                List recordList = records;
                if (ecgRecord != null
                        && !(Math.abs(systolicEstimate - diastolicEstimate) > 5F)) {
                    EcgRemarkBuilder.analyze(waveView, recordList, ecgRecord);
                }
                if (testStatus.getErrorFlag()) {
                    Button btnViewReport = (Button) findViewById(R.id.btnViewReport);
                    Button btnViewReportGray = (Button) findViewById(R.id.btnViewReportGray);
                    btnViewReport.setVisibility(View.VISIBLE);
                    btnViewReportGray.setVisibility(View.GONE);
                }
                if (sampleStrings.size() >= 20) {
                    flags = flags | 16;
                    updateProgress();

                }
            }
            // On the peak-based path, reaching exactly 22 peaks marks pressure as done once.
            if (!hasBpInput && peakTracker.getPeaks().size() == 22
                    && (flags & 8) != 8) {
                flags = flags | 8;
                updateProgress();
            }
        }

    }

    /**
     * 描述：<br/>
     * 开始体测<br/>
     * 隐藏既往史界面<br/>
     * 显示体测界面
     */
    public void btnBeginCheck_onClick(View view) {
        // When the checkbox is ticked, the help panel is hidden for this screen and user in later
        // sessions; the choice is saved before the check starts.
        findViewById(R.id.vw_trend_medical_history_remark).setVisibility(
                View.GONE);
        if (((CheckBox) findViewById(R.id.chkHideCheckHelp)).isChecked()) {
            HelpConf info = new HelpConf();
            info.setClassName(getClass().getName());
            info.setUserId(CheckDataHolder.getInstance().getReport()
                    .getUser().getId());
            info.setHideHelp(1);
            DatabaseHelper db = new DatabaseHelper(this);
            db.saveHelpConf(info);
            db.close();
        }
        startCheck();
    }

    /**
     * <b>描述：</b>显示无线血压计未初始化的帮助信息
     */
    public void btnNoBPDataHelp_onClick(View view) {
        // The tip is shown only when the intent does not report the blood pressure device as
        // initialised.
        if (!getIntent().getBooleanExtra("bpInitFlag", false)) {
            showTipRes(R.string.msg_bp_please_continue_init);
        }
    }

    public void btnNo_onClick(View view) {
        showMessageRes(R.string.msg_bp_check_before_medical, 3,
                new AllInOneCheckButtonListener(this));
    }

    /**
     * <b>描述：</b>显示查看报告按钮被点击时灰色的显示
     */
    public void btnViewReportGray_onClick(View view) {
        ToastUtil.showToastRes(this, R.string.msg_view_report_waiting_for_data);
    }

    /**
     * <b>描述：</b>查看报告按钮被点击时的事件
     */
    public void btnViewReport_onClick(View view) {
        // Bit 32 makes the report open only once. Detaching the handler first stops further
        // packets from reaching this screen.
        if ((flags & 32) != 32) {
            flags = flags | 32;
            packetChannel.setHandler((Handler) null);
            Bundle data = new Bundle();
            data.putInt("user_id", getIntent().getExtras().getInt("user_id"));
            navigate(AllInOneReportActivity.class, data, false);
        }
    }

    @Override
    protected final void onSecondValue(int ecg) {
        // Logs each ECG sample before passing it to the live trace.
        if (ecgWaves.length() > 0) {
            ecgWaves.append(",");
        }
        ecgWaves.append(ecg);
        // 重画心电图
        ecgWaveForm.submitSample(ecg);
    }

    CheckSummary checkSummary;

    @Override
    protected final void onDataReceived(List summaryList) {
        super.onDataReceived(summaryList);
        for (Object summaryob : summaryList) {
            CheckSummary summary = (CheckSummary) summaryob;
            // Only averages from 36 to 42 are treated as a body temperature.
            if (summary.getAverage() >= 36 && summary.getAverage() <= 42) {
                TextView txtBodyTemp = (TextView) findViewById(R.id.txtBodyTemp);
                // The temperature is shown to one decimal place: 36.64 becomes 366.4, rounds to
                // 366, and is shown as 36.6.
                txtBodyTemp.setText(ChartUtils
                        .floatToString(Math.round(summary.getAverage() * 10) / 10F));
                // The rule lookup uses whole degrees, so 36.6 is checked as 37.
                CheckData checkData = CheckRulesLoader.findRule(Math
                        .round(summary.getAverage()), tempRanges);
                ImageView imgTemperature = (ImageView) findViewById(R.id.imgTemperature);
                if (checkData.getPrecision() == 0) {
                    imgTemperature.setImageResource(R.drawable.laugh);
                    txtBodyTemp.setTextColor(getResources().getColor(
                            R.color.health_chart_num));
                } else {
                    imgTemperature.setImageResource(R.drawable.cry);
                    txtBodyTemp.setTextColor(getResources().getColor(
                            R.color.health_chart_err_num));
                }
                // 体测报告传值
                CheckDataHolder.getInstance().getReport().setScore(
                        summary.getAverage());
                CheckDataHolder.getInstance().getReport().setRemark(
                        checkData.getLabel());

                if ((flags & 4) != 4) {
                    flags = flags | 4;
                }
                checkSummary = summary; // 对象赋值
                updateProgress();
            }
        }
    }

    /**
     * <b>function:</b>结束检测，保存测量的信息
     */
    @Override
    protected final void prepareExit() {
        super.prepareExit();
        // Results are copied into the report only when the report button is visible.
        if (((Button) findViewById(R.id.btnViewReport)).getVisibility() == View.VISIBLE) {// 如果显示信息
            if (record != null) {// 血压信息不为空
                // The overall level is the higher of the two levels unless either is 0, which
                // forces 0. For example, 1 and 2 give 2, while 0 and 2 give 0.
                if (record.getSbp() > 0 && record.getDbp() > 0) {// 有血压信息
                    Reading sbpResult = rangeConfig.findRangeByValue(record
                            .getSbp(), 1);
                    Reading pulseConfidences = rangeConfig.findRangeByValue(
                            record.getDbp(), 2);
                    int pulseLevel = Math.max(sbpResult.getConfidence(),
                            pulseConfidences.getConfidence());
                    if (sbpResult.getConfidence() == 0
                            || pulseConfidences.getConfidence() == 0) {
                        pulseLevel = 0;
                    }
                    record.setSbpLevel(sbpResult.getConfidence());
                    record.setDbpLevel(pulseConfidences.getConfidence());
                    record.setLevel(pulseLevel);
                }
                // 体测报告传值
                CheckDataHolder.getInstance().getReport().setBpRecord(record);
            }

            // Needs at least three kept pressure windows; the middle one becomes the ECG wave
            // data.
            if (sampleStrings != null && sampleStrings.size() >= 3) {
                ecgRecord.setEndDate(new Date());
                ecgRecord.setWaveData((String) sampleStrings
                        .get(sampleStrings.size() / 2));
                // 体测报告传值
                CheckDataHolder.getInstance().getReport().setEcgRecord(
                        ecgRecord);
            }
        }
        // Queues the save task and starts a network check. The check calls back into onResult,
        // where reason 8 runs the queued task.
        networkPrompt.disableChecks();
        networkPrompt.addPendingTask(new HealthDataSaveTask(this));
        networkPrompt.checkNetwork(this, this, R.raw.net_conn_prompt_save);
        if (checkView != null)
            checkView.setRunning(false);
        if (timerThread != null)
            timerThread.stopTimer();
        // The status list is updated only when a measurement with both pressure values exists.
        if (measurement != null && measurement.getSbp() > 0
                && measurement.getDbp() > 0) {
            testStatus.updateStatusList(this);
        }
    }

    @Override
    protected final void onInit() {
        // Rules and results are loaded only once and then shared through CheckDataHolder.
        if (CheckDataHolder.getInstance().getRules() == null)
            CheckRulesLoader.loadRules(this);
        if (CheckDataHolder.getInstance().getResults() == null)
            CheckRulesLoader.loadResults(this);
        CheckRecord recond = CheckDataHolder.getInstance().getReport();
        // The birth year itself counts as age 1.
        int yearNum = Calendar.getInstance().get(Calendar.YEAR) - recond.getUser().getYearOfBirth() + 1;
        int sex = recond.getUser().getSex();
        this.heartRateRanges = CheckRulesLoader.findRulesFor("heartRate",
                yearNum, sex);
        this.oxygenRanges = CheckRulesLoader.findRulesFor("oxygen", yearNum,
                sex);
        this.tempRanges = CheckRulesLoader.findRulesFor("bodyTemperature",
                yearNum, sex);
        // Wrapped with Collections.synchronizedList, so each single add, remove or get on these
        // lists is synchronized.
        sysRaw = Collections.synchronizedList(new ArrayList());
        sysValues = Collections.synchronizedList(new ArrayList());
        diaRaw = Collections.synchronizedList(new ArrayList());
        diaValues = Collections.synchronizedList(new ArrayList());
        recentMeans = new ArrayList();
        sysConverter = new ValueConverter();
        diaConverter = new ValueConverter();
        networkPrompt = (this.networkPrompt = new NetworkPrompt());
        txtSbp = (TextView) findViewById(R.id.txtSbp);
        txtDbp = (TextView) findViewById(R.id.txtDbp);
        // The non-numeric waiting text is what lets showPressureAndPulse recognise its first valid
        // reading.
        txtSbp.setTextColor(getResources().getColor(R.color.gray_text));
        txtSbp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        txtSbp.setText(R.string.bp_waiting);
        txtDbp.setTextColor(getResources().getColor(R.color.gray_text));
        txtDbp.setText(R.string.bp_waiting);
        txtDbp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        ecgWaveForm = (WeveFormView) findViewById(R.id.chartECG);

        ecgWaveForm.setWaveOffset(60.0F);
        // Clears the pulse filter's state before any raw values arrive.
        pulseFilter.fir_flush();

        addMedicalHistoryRemark();

        // On screens under 800 px tall, the single child of the main view is moved into a
        // ScrollView. The ECG chart is also shrunk to 80 dp, which is 120 px at a density of 1.5.
        if (getResources().getDisplayMetrics().heightPixels < 800) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.vw_main);
            if (layout.getChildCount() == 1) {
                View child = layout.getChildAt(0);
                layout.removeViewAt(0);
                ScrollView view = new ScrollView(this);
                LinearLayout sub = new LinearLayout(this);
                sub.addView(child);
                view.addView(sub);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        (int) (80 * getResources().getDisplayMetrics().density));
                ecgWaveForm.setLayoutParams(params);
                layout.addView(view);
            }
        }
        // These must exist before startCheck, because callbacks add to them as soon as data flows.
        valueStrings = new ArrayList();
        sampleStrings = new ArrayList();
        progressBar = (ProgressBar) findViewById(R.id.prog_bp_test);
        rangeConfig = new BpRangeConfig(this);
        ecgRecord = new EcgRecord();
        ecgRecord.setStartDate(new Date());
        ecgRecord.setUserId((long) CheckDataHolder.getInstance().getReport().getUser()
                .getId());
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Pressure from a loaded record is assumed until message 23 finds none for a real user.
        hasBpInput = true;
        peakTracker = new PeakTracker();
        ecgWaves = new StringBuffer();
        pulseWaves = new StringBuffer();
        pressurePairs = new StringBuffer();
        tempPairs = new StringBuffer();
        testStatus = new BpTestStatus();
        DatabaseHelper db = new DatabaseHelper(this);
        HelpConf fileStatus = db.loadHelpConf(getClass().getName(),
                CheckDataHolder.getInstance().getReport().getUser().getId());
        db.close();
        // The medical history panel is shown only when the intent asks for it, help has not been
        // hidden, and the user is real. In that case, btnBeginCheck_onClick starts the check
        // later.
        if (getIntent().getIntExtra("medicalHistory", 0) > 0
                && fileStatus.getHideHelp() == 0
                && CheckDataHolder.getInstance().getReport().getUser().getId() > 0) {
            findViewById(R.id.vw_trend_medical_history_remark).setVisibility(
                    View.VISIBLE);
            findViewById(R.id.vw_main).setVisibility(View.GONE);
            findViewById(R.id.vw_loading).setVisibility(View.GONE);
        } else {
            startCheck();
        }
    }

    @Override
    protected final void onMeanEstimate(int mean) {
        // Collects the mean estimates that saveRecord averages into the heart rate.
        if (rawSamples == null) {
            rawSamples = new ArrayList();
        }
        rawSamples.add(mean);
    }

    @Override
    protected final float getMaxDiff() {
        return 1F;
    }

    @Override
    protected final void onConnected() {
        // Each new connection resets the base state and progress, restarts the delayed start, and
        // replaces any running help monitor.
        super.resetState();
        progressBar.setProgress(0, 0, 22);
        super.onConnected();
        new BpCheckDelayThread(this).start();

        if (checkView != null)
            checkView.setRunning(false);
        checkView = new MonitorPollThread(this, "audios/bp_test_help");
        checkView.setRunning(true);
        checkView.start();
        // Gives every parser the temperature limits read from string resources.
        for (int i = 0; parsers != null && i < parsers.length; i++)
            parsers[i].setThresholds(Float.parseFloat(getResources().getString(
                    R.string.min_body_temperature)), Float.parseFloat(getResources()
                    .getString(R.string.max_body_temperature)));
    }

    @Override
    protected final void onFingerOut() {
        // The finger-out alert is shown only while the report button is hidden and no error has
        // been flagged.
        if (findViewById(R.id.btnViewReport).getVisibility() == View.GONE
                && !testStatus.getErrorFlag()) {
            showTipRes(R.string.msg_bp_finger_in_alert);
            stopMusic();
            queue("audios/finger_out");
        }
    }

    @Override
    protected final void onFingerIn() {
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 30 feeds a zero sample to the peak tracker. Its size argument scales progress to
        // 22, so 50 percent gives 11.
        if (msg.what == 30) {
            this.showProgress(0,
                    (int) (22 * progressBar.getProgress() / 100));
        } else if (msg.what == 23) {
            // Message 23 means RecordLoader has finished. A missing or zero pressure leads to a
            // tip for guests, or for real users a 120/70 placeholder and the peak-based path.
            measurement = recordLoader.getRecord();
            if (measurement == null || measurement.getSbp() == 0
                    || measurement.getDbp() == 0) {
                if (CheckDataHolder.getInstance().getReport().getUser().getId() <= 0) {
                    showTipRes(R.string.error_bp_not_select_user);
                } else {
                    measurement = new Measurement();
                    measurement.setSbp(120);
                    measurement.setDbp(70);
                    hasBpInput = false;
                    TextView txtSbp = (TextView) findViewById(R.id.txtSbp);
                    TextView txtDbp = (TextView) findViewById(R.id.txtDbp);
                    findViewById(R.id.btnSbpInfo).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnDbpInfo).setVisibility(View.VISIBLE);
                    txtSbp.setText(R.string.tip_bp_no_init);
                    txtSbp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    txtDbp.setText(R.string.tip_bp_no_init);
                    txtDbp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    findViewById(R.id.txtSbpUnit).setVisibility(View.GONE);
                    findViewById(R.id.txtDbpUnit).setVisibility(View.GONE);
                }
            }
            // The search starts in every case of message 23, even for a guest with no pressure
            // record.
            startSearch();
        } else if (msg.what == 24) {
            hideMedicalHistoryRemark();
            showStage("reset");
            findViewById(R.id.vw_bt_retry).setVisibility(View.VISIBLE);
            ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
        } else if (msg.what == 29) {
            showTipRes(R.string.bp_trend_net_not_connected);
        } else if (msg.what == 31) {
            Button btnViewReport = (Button) findViewById(R.id.btnViewReport);
            if (btnViewReport.getVisibility() == View.GONE) {
                return false;
            }
            // Message 31 switches the report button between its pressed and normal look by the
            // parity of the "flag" value. When the button is hidden, it returns false and skips
            // the base handler.
            if (msg.getData().getInt("flag") % 2 == 0) {
                btnViewReport.setTextColor(Color.parseColor("#ffced7"));
                btnViewReport.setBackgroundResource(R.drawable.btn_green_pressed);
            } else {
                btnViewReport.setTextColor(getResources().getColor(
                        R.color.text_color));
                btnViewReport.setBackgroundResource(R.drawable.btn_green);
            }
        }
        return super.handleMessage(msg);
    }

    @Override
    protected final String getHelpText() {
        return getResources().getString(R.string.msg_bp_init_check_help);
    }

    @Override
    protected final CheckStatus getCheckStatus() {
        // Maps each recorded value to status marks. For each measure, a rule precision of 1 and of
        // 2 each set a different mark.
        CheckStatus currentStatus = new CheckStatus();
        currentStatus.setLabel("clouds_check");
        CheckRecord finalReport = CheckDataHolder.getInstance().getReport();
        if (finalReport.getRecordType() > 0) {
            currentStatus.markDone();
            CheckData oxygenResult = CheckRulesLoader.findRule(Math
                    .round(finalReport.getRecordType()), oxygenRanges);
            if (oxygenResult.getPrecision() == 1) {
                currentStatus.markReviewed();
            } else if (oxygenResult.getPrecision() == 2) {
                currentStatus.markSynced();
            }
        }
        if (finalReport.getSequence() > 0) {
            currentStatus.markSkipped();
            CheckData pulseResult = CheckRulesLoader.findRule(Math
                    .round(finalReport.getSequence()), heartRateRanges);
            if (pulseResult.getPrecision() == 1) {
                currentStatus.markPrinted();
            } else if (pulseResult.getPrecision() == 2) {
                currentStatus.markUploaded();
            }
        }
        if (finalReport.getScore() > 0) {
            currentStatus.setProgress(1);
            CheckData tempResult = CheckRulesLoader.findRule(Math.round(finalReport.getScore()),
                    tempRanges);
            if (tempResult.getPrecision() == 1) {
                currentStatus.setPriority(1);
            } else if (tempResult.getPrecision() == 2) {
                currentStatus.setTotal(1);
            }
        }
        if (record != null && record.getSbp() > 0 && record.getDbp() > 0) {
            currentStatus.markPaused();
            // Level 1 adds no further mark, level 2 marks exported, and any other level marks
            // verified.
            int resultLevel = record.getLevel();
            if (resultLevel != 1) {
                if (resultLevel == 2) {
                    currentStatus.markExported();
                } else {
                    currentStatus.markVerified();
                }
            }
        }
        if (ecgRecord != null && ecgRecord.getWaveData() != null) {
            currentStatus.markFailed();
            // Any nonzero ECG abnormality count marks the status as cancelled.
            if (ecgRecord.getStopCount() > 0 || ecgRecord.getLeakCount() > 0
                    || ecgRecord.getFastCount() > 0
                    || ecgRecord.getSlowCount() > 0
                    || ecgRecord.getIrregularCount() > 0) {
                currentStatus.markCancelled();
            }
        }
        return currentStatus;
    }

    @Override
    protected final void onIdleTimeout() {
        // Applies only when a measurement with both values exists.
        if (measurement != null && measurement.getSbp() != 0
                && measurement.getDbp() != 0) {
            boolean errorCurrent = testStatus.getErrorFlag();
            testStatus.setErrorFlag(true);
            int errorCount = testStatus.updateStatusList(this);
            // The error log is sent only on the first idle timeout, with the elapsed time in
            // milliseconds and both wave logs.
            if (!errorCurrent) {
                Map horizon = new HashMap();
                horizon.put("remoteUserId", CheckDataHolder.getInstance()
                        .getReport().getUser().getRemoteUserId());
                horizon.put("checkDate", new Date());
                horizon.put("errorCount", errorCount);
                horizon.put("seconds", new Date().getTime() - startTime);
                horizon.put("pulseWaves", pulseWaves.toString());
                horizon.put("ecgWaves", ecgWaves.toString());
                new Thread(new DataSyncTask2(this, "saveBpTestErrorLog", horizon,
                        handler)).start();
            }
        }
    }

    @Override
    protected final int getBtFlags() {
        return 14;
    }

    public void txtSbpDbp_onClick(View view) {
        // The help tip is offered only on the peak-based path, where no loaded pressure record
        // exists.
        if (!hasBpInput)
            this.btnNoBPDataHelp_onClick(null);
    }
}
