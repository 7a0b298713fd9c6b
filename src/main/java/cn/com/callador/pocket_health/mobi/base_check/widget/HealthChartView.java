/*
 * Compound view that shows oxygen, heart rate and temperature, each with a happy or sad face, plus
 * a waveform fed from a queue. addSamples takes batches of CheckSummary items, updates the
 * readings and appends wave samples to pendingSamples. It also sets the refresh thread's speed
 * from how fast batches arrive. flushSamples drains that queue into the WaveformView, and both
 * lock on the view. The thread starts in the constructor, its running flag is cleared on detach,
 * and a new one replaces it on reattach. Each reading's rule list decides the face and records the
 * matched rule for the getters.
 */
package cn.com.callador.pocket_health.mobi.base_check.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckData;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi_v2_2.R;
import cn.com.callador.pocket_health.attrs.ResourceIds;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 显示血氧、心率、体温及波形的图表视图
 */
public class HealthChartView extends LinearLayout {

    /**
     * Checked by substring for "oxygen", "heart_rate", "temperature" and "wave_form" to decide
     * which panels are shown.
     */
    private String visibleItems;

    /**
     * Integer wave samples waiting to be drawn; changed only under this view's monitor.
     */
    List pendingSamples;

    /**
     * Null unless "wave_form" is among the visible items, so every use checks it first.
     */
    WaveformView waveFormView;

    /**
     * Samples per frame handed to the waveform, from attribute index 1 with a default of 30.
     */
    private int sampleWindow;

    /**
     * Shared by the oxygen and heart rate updates. While false, an update redraws even if its
     * value has not changed.
     */
    private boolean hasValue;

    private int oxygenValue;

    private List oxygenRules = new ArrayList();
    private CheckData oxygenRule = null;

    private int heartRateValue;

    private List heartRateRules = new ArrayList();
    private CheckData heartRateRule = null;

    private float temperatureValue;

    private List temperatureRules = new ArrayList();
    private CheckData temperatureRule = null;

    /**
     * Time of the previous wave batch in milliseconds; 0 means no batch has arrived yet.
     */
    private long lastSampleTime;

    private long currentTime;

    private float sampleValue;

    private RefreshThread samplingThread;

    public HealthChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.healthChartViewAttrs);
        // Attributes are read by index: 0 holds the visible items text and 1 the sample window.
        visibleItems = array.getString(0);
        sampleWindow = array.getInteger(1, 30);
        if (visibleItems == null || visibleItems.length() == 0) {
            visibleItems = "oxygen,heart_rate,temperature,wave_form";
        }
        array.recycle();

        pendingSamples = new ArrayList();

        setOrientation(VERTICAL);

        final LayoutInflater inflater = LayoutInflater.from(context);

        // noItem records whether a panel is already shown, so a separator appears only after an
        // earlier panel. For "heart_rate,temperature" only the temperature separator is shown.
        boolean noItem = true;
        final ViewGroup v = new LinearLayout(context);
        inflater.inflate(R.layout.health_chart_view, v);
        addView(v);

        // Matched by substring, so any attribute text containing the key turns the panel on.
        if (visibleItems.indexOf("oxygen") != -1) {
            v.findViewById(R.id.vw_health_chart_oxygen).setVisibility(View.VISIBLE);
            noItem = false;
        }

        if (visibleItems.indexOf("heart_rate") != -1) {
            v.findViewById(R.id.vw_health_chart_heart_rate).setVisibility(View.VISIBLE);
            if (!noItem) {
                v.findViewById(R.id.img_health_chart_hr_sep).setVisibility(View.VISIBLE);
            }
            noItem = false;
        }


        if (visibleItems.indexOf("temperature") != -1) {
            v.findViewById(R.id.vw_health_chart_temperature).setVisibility(View.VISIBLE);
            if (!noItem) {
                v.findViewById(R.id.img_health_chart_temp_sep).setVisibility(View.VISIBLE);
            }
        }

        if (visibleItems.indexOf("wave_form") != -1) {
            //实例化显示波形的view
            v.findViewById(R.id.vw_wave_form_header).setVisibility(View.VISIBLE);
            final LinearLayout waveformChart = (LinearLayout) v.findViewById(R.id.vw_health_chart_wave_form);
            waveformChart.setVisibility(View.VISIBLE);
            waveFormView = new WaveformView(context);
            waveFormView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            // Set before the view is added, so the first frame already uses the configured window.
            waveFormView.setSamplesPerFrame(sampleWindow);
            waveformChart.addView(waveFormView);
        }

        /*
         * 开始动漫效果
         */
        try {
            // The refresh thread starts as soon as the view is built; it stops when the view is
            // detached from its window.
            samplingThread = new RefreshThread(this);
            if (!samplingThread.running) {
                samplingThread.enableRunning();
                samplingThread.start();
            }
        } catch (Exception e) {
            // The exception is only printed, and construction carries on.
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Back in a window after a detach, a new refresh thread takes over, since a Java Thread
        // cannot be started twice.
        if (!samplingThread.running) {
            samplingThread = new RefreshThread(this);
            samplingThread.enableRunning();
            samplingThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // 移出窗口时停下刷新线程
        samplingThread.running = false;
        super.onDetachedFromWindow();
    }

    // 将最多count个待处理的采样值送入波形视图
    static void flushSamples(HealthChartView view, int count) {
        // Locks the given view, the same monitor that addSamples, clearSamples and pauseWaveForm
        // take, so the queue cannot change during the drain. A count larger than the queue simply
        // moves everything there is. With no waveform, the samples are removed without being
        // drawn.
        synchronized (view) {
            for (int i = 0; i < count; i++) {
                if (view.pendingSamples.size() > 0) {
                    // Cast to Integer, so the items added by addSamples must be Integer values.
                    final int sample = (Integer) view.pendingSamples.get(0);
                    if (view.waveFormView != null) {
                        view.waveFormView.onSample(sample);
                    }
                    view.pendingSamples.remove(0);
                }
            }
        }
    }

    private void updateTemperature(float value) {
        // Redraws only when the value changes. resetTemperature and showTemperatureError first
        // store -1 so that their call always redraws.
        if (temperatureValue != value) {
            final TextView txtTemperatureValue = (TextView) HealthChartView.this.findViewById(R.id.txtTemperatureValue);
            final ImageView imgTemperature = (ImageView) HealthChartView.this.findViewById(R.id.imgTemperature);
            if (txtTemperatureValue != null) {
                boolean fit;
                // Below 36 shows the low text, exactly 45 shows the high text, and anything else
                // shows the number, so 37.2 is shown as "37.2".
                if (value < 36f) {
                    txtTemperatureValue.setText(Html.fromHtml("<small>" + this.getResources().getString(R.string.lbl_body_temp_low) + "</small>"));
                    fit = false;
                } else if (value == 45f) {
                    txtTemperatureValue.setText(Html.fromHtml("<small>" + getResources().getString(R.string.lbl_body_temp_high) + "</small>"));
                    fit = false;
                } else {
                    txtTemperatureValue.setTextColor(getResources().getColor(R.color.health_chart_num));
                    fit = true;
                    txtTemperatureValue.setText("" + value);
                }

                // Every rule is checked with min inclusive and max exclusive. With overlapping
                // ranges the last match wins, and a rule with precision 0 means fit. A matching
                // rule overrides the text-based fit, so a value under 36 that falls in a
                // precision-0 range still gets the happy face. With rules [35,37.3) at precision 0
                // and [37.3,42) at precision 1, the value 37.5 is not fit.
                for (Object temperatureRule1 : temperatureRules) {
                    final CheckData temperatureRule = (CheckData) temperatureRule1;
                    if (value >= temperatureRule.getMinRange() && value < temperatureRule.getMaxRange()) {
                        fit = temperatureRule.getPrecision() == 0;
                        this.temperatureRule = temperatureRule;
                    }
                }

                // The colour set in the branch above is overwritten here, so fit alone decides the
                // final colour.
                if (fit) {
                    txtTemperatureValue.setTextColor(getResources().getColor(
                            R.color.health_chart_num));
                    imgTemperature.setImageResource(R.drawable.laugh);
                } else {
                    txtTemperatureValue.setTextColor(getResources().getColor(
                            R.color.health_chart_err_num));
                    imgTemperature.setImageResource(R.drawable.cry);
                }
                txtTemperatureValue.postInvalidate();
                imgTemperature.postInvalidate();
            }
        }
        // Stored even when unchanged, so the next call compares against this value.
        temperatureValue = value;
    }

    public final void pauseWaveForm() {
        synchronized (this) {
            if (waveFormView != null) {
                // Clears only the waveform's own samples; pendingSamples keeps its queued values.
                waveFormView.clearSamples();
            }
        }
    }

    public final void setWidthRatio(float widthRatio) {
        if (waveFormView != null) {
            waveFormView.setScale(widthRatio);
        }
    }

    public final void updateOxygen(int value) {
        // The redraw is skipped only when the value is unchanged and hasValue is true. After
        // setHasValue(false), the next update redraws even with the same value.
        if (!(oxygenValue == value && hasValue)) {
            hasValue = true;
            final TextView txtOxygenValue = (TextView) HealthChartView.this.findViewById(R.id.txtOxygenValue);
            final ImageView imgOxygen = (ImageView) HealthChartView.this.findViewById(R.id.imgOxygen);
            if (txtOxygenValue != null) {
                txtOxygenValue.setText("" + value);

                boolean fit = true;
                // Values outside every rule stay fit, and with overlapping ranges the last match
                // wins. A positive value below the first rule's minimum is never fit: with a first
                // minimum of 90, the value 85 shows the sad face.
                for (Object oxygenRule1 : oxygenRules) {
                    final CheckData oxygenRule = (CheckData) oxygenRule1;
                    if (value >= oxygenRule.getMinRange() && value < oxygenRule.getMaxRange()) {
                        fit = oxygenRule.getPrecision() == 0;
                        this.oxygenRule = oxygenRule;
                    }
                }

                if (value > 0 && this.oxygenRules.size() > 0 && value < ((CheckData) this.oxygenRules.get(0)).getMinRange()) {
                    fit = false;
                }

                if (fit) {
                    txtOxygenValue.setTextColor(getResources().getColor(
                            R.color.health_chart_num));
                    imgOxygen.setImageResource(R.drawable.laugh);
                } else {
                    txtOxygenValue.setTextColor(getResources().getColor(
                            R.color.health_chart_err_num));
                    imgOxygen.setImageResource(R.drawable.cry);
                }
                txtOxygenValue.postInvalidate();
                imgOxygen.postInvalidate();
            }
        }

        oxygenValue = value;
    }

    public final void setOxygenRules(List rules) {
        oxygenRules = rules;
    }

    /**
     * Only clears the flag. Passing true does nothing, because the updates set the flag
     * themselves.
     */
    public final void setHasValue(boolean has) {
        if (!has) {
            hasValue = false;
        }
    }

    public final CheckData getOxygenRule() {
        return oxygenRule;
    }

    public final void setHeightRatio(float heightRatio) {
        if (waveFormView != null) {
            waveFormView.setOffset(heightRatio);
        }
    }

    public final void updateHeartRate(int value) {
        if (!(heartRateValue == value && hasValue)) {
            hasValue = true;
            final TextView txtHeartRateValue = (TextView) HealthChartView.this.findViewById(R.id.txtHeartRateValue);
            final ImageView imgHeartRate = (ImageView) HealthChartView.this.findViewById(R.id.imgHeartRate);
            if (txtHeartRateValue != null) {
                txtHeartRateValue.setText("" + value);

                boolean fit = true;
                // Stops at the first matching rule, so with overlapping ranges the earliest rule
                // wins.
                for (Object heartRateRule1 : heartRateRules) {
                    final CheckData heartRateRule = (CheckData) heartRateRule1;
                    if (value >= heartRateRule.getMinRange() && value < heartRateRule.getMaxRange()) {
                        fit = heartRateRule.getPrecision() == 0;
                        this.heartRateRule = heartRateRule;
                        break;
                    }
                }

                if (value > 0 && this.heartRateRules.size() > 0 && value < ((CheckData) this.heartRateRules.get(0)).getMinRange()) {
                    fit = false;
                }

                if (fit) {
                    txtHeartRateValue.setTextColor(getResources().getColor(
                            R.color.health_chart_num));
                    imgHeartRate.setImageResource(R.drawable.laugh);
                } else {
                    txtHeartRateValue.setTextColor(getResources().getColor(
                            R.color.health_chart_err_num));
                    imgHeartRate.setImageResource(R.drawable.cry);
                }
                txtHeartRateValue.postInvalidate();
                imgHeartRate.postInvalidate();
            }
        }

        heartRateValue = value;
    }

    public final void setHeartRateRules(List rules) {
        heartRateRules = rules;
    }

    public final CheckData getHeartRateRule() {
        return heartRateRule;
    }

    public final void setTemperatureRules(List rules) {
        temperatureRules = rules;
    }

    public final CheckData getTemperatureRule() {
        return temperatureRule;
    }

    /**
     * Returns true when any item carried a positive reading or wave samples. getCount feeds
     * oxygen, getTotal feeds heart rate, getAverage feeds temperature, and getMinimum is kept in
     * sampleValue.
     */
    public final boolean addSamples(List countList) {
        synchronized (this) {
            boolean result = false;
            for (Object count : countList) {
                final CheckSummary item = (CheckSummary) count;
                if (item.getCount() > 0) {
                    updateOxygen(item.getCount());
                    result = true;
                }

                if (item.getTotal() > 0) {
                    updateHeartRate(item.getTotal());
                    result = true;
                }

                if (item.getAverage() > 0.0f) {
                    updateTemperature(item.getAverage());
                    result = true;
                }

                if (item.getMinimum() > 0.0f) {
                    sampleValue = item.getMinimum();
                    result = true;
                }

                if (item.getItems() != null && item.getItems().size() > 0) {
                    pendingSamples.addAll(item.getItems());
                    // Speed is the samples per second since the previous batch: 50 samples
                    // arriving 500 ms after the last batch give 50*1000/500 = 100. The first batch
                    // assumes a 1000 ms gap, so 50 samples give 50. Equal timestamps skip the
                    // update, so there is no division by zero.
                    currentTime = (new Date()).getTime();
                    if (lastSampleTime == 0) {
                        lastSampleTime = currentTime - 1000;
                    }
                    if (currentTime > lastSampleTime) {
                        samplingThread.setSpeed(item.getItems().size() * 1000.0 / (currentTime - lastSampleTime));
                    }
                    lastSampleTime = currentTime;
                    result = true;
                }
            }

            return result;
        }
    }

    public final void clearSamples() {
        synchronized (this) {
            pendingSamples.clear();
        }
    }

    public final int getOxygenValue() {
        return oxygenValue;
    }

    public final int getHeartRateValue() {
        return heartRateValue;
    }

    public final float getTemperatureValue() {
        return temperatureValue;
    }

    public final WaveformView getWaveFormView() {
        return waveFormView;
    }

    public final void resetTemperature() {
        temperatureValue = -1f;    //因为方法里面update的temperature与原值不同
        // Zero is below 36, so this shows the low text with the sad face unless a precision-0 rule
        // covers 0.
        updateTemperature(0f);
    }

    public final void showTemperatureError() {
        temperatureValue = -1f;
        // 45 is the one value that updateTemperature maps to the high text, shown with the sad
        // face unless a precision-0 rule covers 45.
        updateTemperature(45f);
    }
}
