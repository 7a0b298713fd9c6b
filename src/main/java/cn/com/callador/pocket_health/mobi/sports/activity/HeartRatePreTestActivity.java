/*
 * Runs a pre-exercise heart-rate check on top of the oxygen/heart-rate measuring activity and
 * turns the reading into a short report. onInit builds a coloured band bar from the
 * pre_heart_rate_result entries. onDataReceived keeps the latest positive reading and reveals the
 * OK button. Once ten seconds have passed since startTime, the OK handler freezes the reading,
 * swaps the chart for the report and picks a remark from the same entries. Most base-class
 * callbacks are left empty, and the two closing buttons finish with result 1 or 2.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.activity.OxygenHeartRateActivity;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckStatus;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi.base_check.protocol.CheckResultInfo;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.CommonBarView;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Date;
import java.util.List;

public class HeartRatePreTestActivity extends OxygenHeartRateActivity {
    /**
     * Last positive total seen by onDataReceived; it stops changing once testDone is set.
     */
    private int heartRate;
    private TextView heartRateText;
    /**
     * Set by the OK handler, so later readings no longer overwrite heartRate or re-show the
     * buttons.
     */
    private boolean testDone = false;

    @Override
    protected final int getLayoutId() {
        return R.layout.sports_guide_heart_rate_pre_test;
    }

    @Override
    protected final void onInit() {
        heartRateText = (TextView) findViewById(R.id.txtHeartRate);
        // Each entry is split on commas: field 0 is the band's lower threshold, field 1 its label,
        // field 2 a colour string, and the last field the remark used in the report.
        String[] statusCodes = getResources().getStringArray(R.array.pre_heart_rate_result);
        // There is one more boundary than there are bands, so band i spans ranges[i] to ranges[i +
        // 1]; the extra slot is closed off after the loop.
        float[] ranges = new float[statusCodes.length + 1];
        String[] labels = new String[statusCodes.length];
        float[] values = new float[statusCodes.length];
        int[] colors = new int[statusCodes.length];

        for (int i = 0; i < statusCodes.length; ++i) {
            String[] entry = statusCodes[i].split(",");
            labels[i] = entry[1];
            ranges[i] = Float.parseFloat(entry[0]);
            colors[i] = Color.parseColor(entry[2]);
            // The bands share 0.95 of the bar equally, e.g. 5 entries give 0.19 each.
            values[i] = 0.95f / statusCodes.length;
        }

        // Upper end of the last band on the bar.
        ranges[ranges.length - 1] = 250;

        CommonBarView bar = ((CommonBarView) findViewById(R.id.vw_heart_rate_test_bar));
        bar.loadMarkers();
        bar.setShowValue(true);
        bar.setData(labels, ranges, values, colors);
    }

    @Override
    protected final void onDataReceived(List summaries) {
        // When several summaries arrive in one call, the last one with a positive total wins.
        for (Object item : summaries) {
            CheckSummary summary = (CheckSummary) item;
            // A zero total is ignored, so the OK button stays hidden until a real reading comes
            // in.
            if (summary.getTotal() > 0 && !testDone) {
                Button btnOk = (Button) findViewById(R.id.btnHeartRateOK);
                Button btnNotOK = (Button) findViewById(R.id.btnHeartRateOKGray);

                btnOk.setVisibility(View.VISIBLE);
                btnNotOK.setVisibility(View.GONE);
                findViewById(R.id.vw_chart_view_waiting).setVisibility(View.GONE);
                heartRate = summary.getTotal();
            }
        }
    }

    @Override
    protected final void onHeartRateRules(List history) {
    }

    @Override
    protected final void onParserReady(CheckResultInfo info) {
    }

    @Override
    protected final void showResult(float max, float min) {
    }

    @Override
    protected final void updateProgress(float limit) {
    }

    protected final void startSampling() {
    }

    @Override
    protected final void onSocketError() {
    }

    @Override
    protected final void onWaveStart() {
    }

    @Override
    protected final void onFirstData() {
    }

    @Override
    protected final void onWaveStop() {
    }

    @Override
    protected final void onResultReady() {
    }

    @Override
    protected final int getChartViewId() {
        return R.id.chartView;
    }

    @Override
    protected final String getHelpText() {
        return getResources().getString(R.string.heart_rate_pre_test_help);
    }

    @Override
    protected final CheckStatus getCheckStatus() {
        CheckStatus res = new CheckStatus();
        res.setLabel("sports");
        return res;
    }

    public void btnHeartrateGray_onClick(View v) {
        ToastUtil.showToastRes(this, R.string.msg_heart_rate_not_ok);
    }

    public void btnHeartrateOK_onClick(View v) {
        Date currentTime = new Date();

        // startTime comes from the base activity; the report is refused for the first 10,000 ms
        // and a wait message is shown instead.
        if (currentTime.getTime() - startTime > 10000) {
            testDone = true;
            ((TextView) findViewById(R.id.txtHelpTitle2)).setText(R.string.sports_heart_rate_pre_test_report);
            FrameLayout container = (FrameLayout) chartView.getParent();
            // The first two children of the chart's frame are hidden and the third is shown, so
            // the frame now displays the report.
            container.getChildAt(0).setVisibility(View.GONE);
            container.getChildAt(1).setVisibility(View.GONE);
            container.getChildAt(2).setVisibility(View.VISIBLE);

            findViewById(R.id.btnHeartRateOK).setVisibility(View.GONE);
            findViewById(R.id.btnHeartRateOKGray).setVisibility(View.GONE);
            findViewById(R.id.btnNewSportsPlan).setVisibility(View.VISIBLE);
            findViewById(R.id.btnRetest).setVisibility(View.VISIBLE);

            heartRateText.setText("" + heartRate);
            CommonBarView bar = ((CommonBarView) findViewById(R.id.vw_heart_rate_test_bar));

            bar.setValue(heartRate);
            bar.postInvalidate();


            String result = "";
            String[] statusCodes = getResources().getStringArray(R.array.pre_heart_rate_result);

            for (int i = 0; i < statusCodes.length; ++i) {
                String[] entry = statusCodes[i].split(",");

                // Band i's remark applies when heartRate is below threshold i + 1; readings under
                // the first threshold fall into band 0, and readings at or above the last
                // threshold fall into the last band. With thresholds 60, 80, 100, a rate of 70
                // fails at i = 0, matches at i = 1 and takes entry 0's remark, while 105 reaches i
                // = 2 and takes entry 2's.
                if (i == 0 && heartRate < Float.parseFloat(entry[0]) || (i == statusCodes.length - 1 && heartRate >= Float.parseFloat(entry[0]))) {
                    result = entry[entry.length - 1];
                    break;
                }
                else if (i > 0 && heartRate < Float.parseFloat(entry[0])) {
                    String s;
                    s = statusCodes[i - 1];
                    // This takes the previous entry's remark as the text after its last comma.
                    result = s.substring(s.lastIndexOf(',') + 1);
                    break;
                }
                else {
                    continue;
                }
            }

            ((TextView) findViewById(R.id.txtRerportRemark)).setText("\t" + result);
        } else {
            ToastUtil.showToastRes(this, R.string.msg_heart_rate_wait_for_10_sec);
        }


    }

    public void btnNewPlan_onClick(View v) {
        // Result 1 goes back to the caller here; btnRetest_onClick returns 2 instead.
        setResult(1);
        finish();
    }


    public void btnRetest_onClick(View v) {
        setResult(2);
        finish();
    }
}
