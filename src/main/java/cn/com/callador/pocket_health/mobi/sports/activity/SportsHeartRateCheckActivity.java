/*
 * Heart-rate measurement screen for the sports guide, built on OxygenHeartRateActivity; it keeps
 * only the hooks it needs and leaves the progress, result and parser callbacks empty. The
 * "sportsType" extra chooses both the zone set given to HeartRateZones and the tip text. Each data
 * summary with a positive total enables the OK button and records that value. OK returns the value
 * as "heartRate" with result code 1 once more than 10 seconds have passed since startTime.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.content.Intent;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.activity.OxygenHeartRateActivity;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckStatus;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi.base_check.protocol.CheckResultInfo;
import cn.com.callador.pocket_health.mobi.sports.plan.HeartRateZones;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SportsHeartRateCheckActivity extends OxygenHeartRateActivity {

    @Override
    protected final int getLayoutId() {
        return R.layout.sports_guide_heart_rate_check;
    }

    @Override
    protected final void updateProgress(float percent) {

    }

    @Override
    protected final void showResult(float heart, float oxygen) {

    }

    @Override
    protected final void onParserReady(CheckResultInfo res) {

    }

    @Override
    protected final void onHeartRateRules(List samples) {
        int sportsType = getIntent().getExtras().getInt("sportsType");
        // Sports type 2 maps to zone set 1 and type 1 to zone set 2; any other type leaves the
        // samples untouched by this method.
        if (sportsType == 2) {
            HeartRateZones.fillHeartRateZones(samples, 1);
        } else if (sportsType == 1) {
            HeartRateZones.fillHeartRateZones(samples, 2);
        }
    }

    public void btnHeartrateGray_onClick(View view) {
        ToastUtil.showToastRes(this, R.string.msg_heart_rate_not_ok);
    }

    public void btnHeartrateOK_onClick(View view) {
        long now = new Date().getTime();
        // The gate is on elapsed milliseconds: up to 10,000 ms after startTime, the user only gets
        // the wait message.
        if (now - startTime <= 10000) {
            ToastUtil.showToastRes(this, R.string.msg_heart_rate_wait_for_10_sec);
        } else {
            Intent intent = new Intent();
            intent.putExtra("heartRate", heartRate);
            setResult(1, intent);
            finish();
        }
    }

    /**
     * The last positive summary total received; it stays 0 until such data arrives.
     */
    private int heartRate;

    @Override
    protected final void onDataReceived(List results) {
        for (Iterator iter = results.iterator(); iter.hasNext();) {
            CheckSummary summary = (CheckSummary) iter.next();
            // Summaries with a total of 0 or less are ignored. Later positive ones overwrite
            // earlier ones, so the last one in the list wins.
            if (summary.getTotal() > 0) {
                Button btnOK = (Button) findViewById(R.id.btnHeartRateOK);
                Button btnOKGray = (Button) findViewById(R.id.btnHeartRateOKGray);
                btnOK.setVisibility(View.VISIBLE);
                btnOKGray.setVisibility(View.GONE);
                findViewById(R.id.vw_chart_view_waiting).setVisibility(View.GONE);
                heartRate = summary.getTotal();
            }
        }
    }

    @Override
    protected final void onFirstData() {

    }

    @Override
    protected final void onResultReady() {

    }

    @Override
    protected final void onInit() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // scale relative to a 540x960 reference screen
        float widthRatio = ((float) dm.widthPixels) / 540.0F;
        float heightRatio = ((float) dm.heightPixels) / 960.0F;
        // For example, a 1080x1920 screen gives ratios of 2.0 on both axes, and a 720x1280 screen
        // gives about 1.333.
        chartView.setWidthRatio(widthRatio);
        chartView.setHeightRatio(heightRatio);
        TextView tip = (TextView) findViewById(R.id.txtHeartRateTestTip);
        int sportsType = getIntent().getExtras().getInt("sportsType");
        // Types 1 and 2 get the sports tip. Every other type, including a missing extra read as 0,
        // gets the resting tip.
        if (sportsType == 2 || sportsType == 1) {
            tip.setText(Html.fromHtml(getResources().getString(R.string.msg_sports_heart_rate_tip)));
        } else {
            tip.setText(Html
                    .fromHtml(getResources().getString(R.string.msg_quiet_heart_rate_tip)));
        }
    }

    @Override
    protected final void onSocketError() {
        // A socket error restarts the device search rather than ending the test.
        startSearch();
    }

    @Override
    protected final void onWaveStop() {
        // The waiting overlay is shown on both stop and start of the wave. It is hidden only when
        // onDataReceived gets a positive summary.
        findViewById(R.id.vw_chart_view_waiting).setVisibility(View.VISIBLE);
    }

    @Override
    protected final void onWaveStart() {
        findViewById(R.id.vw_chart_view_waiting).setVisibility(View.VISIBLE);
    }

    @Override
    protected final int getChartViewId() {
        return R.id.chartView;
    }

    @Override
    protected final String getHelpText() {
        return getResources().getString(R.string.sports_heart_heart_rate_help);
    }

    @Override
    protected final CheckStatus getCheckStatus() {
        CheckStatus status = new CheckStatus();
        status.setLabel("sports");
        return status;
    }

}
