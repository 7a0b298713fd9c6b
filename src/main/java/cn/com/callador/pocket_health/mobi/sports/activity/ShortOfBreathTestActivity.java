/*
 * Times how long the user can hold their breath and rates the result against age-based limits.
 * setupViews derives lower and upper limits in seconds from the user's age and draws them as three
 * bands on a bar. The start button runs a StopwatchThread, and handleMessage shows the elapsed
 * milliseconds from message 1 on the timer text. The stop button puts whole seconds on the bar and
 * picks one of three remarks.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.widget.CommonBarView;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Calendar;

/**
 * 测试屏住呼吸的秒数.
 */
public class ShortOfBreathTestActivity extends BaseActivity implements Handler.Callback {
    Handler handler;

    /**
     * A new one is created on each start; it is stopped on stop or exit.
     */
    private StopwatchThread timer;
    private CommonBarView resultBar;

    /**
     * Below lowerBound the result gets remark 0, below upperBound remark 1, and otherwise remark
     * 2.
     */
    private int lowerBound;
    private int upperBound;

    private void showTimer(int elapsedMillis) {
        // Elapsed milliseconds become mm:ss.t with tenths of a second: 75340 ms gives 3 tenths and
        // 75 seconds, which become 1 minute 15 seconds, shown as 01:15.3.
        int milliSeconds = (elapsedMillis % 1000) / 100;
        int seconds = (elapsedMillis - (elapsedMillis % 1000)) / 1000;
        int minutes = 0;

        if (seconds >= 60) {
            minutes = (seconds - (seconds % 60)) / 60;
            seconds = seconds % 60;
        }

        String miute = minutes < 10 ? "0" : "";
        String second = seconds < 10 ? "0" : "";
        String text = miute + minutes + ":" + second + seconds + "." + milliSeconds;
        ((TextView) findViewById(R.id.txtShortOfBreathTimmer)).setText(text);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.short_of_breath;
    }

    @Override
    protected final void fillReturnBundle(Bundle extras) {
    }

    @Override
    protected final void setupViews() {
        handler = new Handler(this);
        resultBar = (CommonBarView) findViewById(R.id.barShortOfBreathResult);
        resultBar.loadMarkers();
        resultBar.setUnit(getResources().getString(R.string.lbl_seconds));

        CheckRecord report = CheckDataHolder.getInstance().getReport();
        int yearOfBirthday = report.getUser().getYearOfBirth();
        // Age counts inclusively, so a birth year equal to the current year gives 1.
        int age = Calendar.getInstance().get(Calendar.YEAR) - yearOfBirthday + 1;
        // Each row holds an age, a lower limit and an upper limit; ages between two rows are
        // interpolated linearly.
        int[][] ranges = new int[][]{{10, 20, 30}, {15, 30, 40}, {19, 45, 60}, {39, 45, 60}, {45, 30, 40}, {50, 25, 35}, {60, 20, 30}};

        // Ages up to 10 and over 60 take the first and last rows unchanged.
        if (age <= ranges[0][0]) {
            lowerBound = ranges[0][1];
            upperBound = ranges[0][2];
        } else if (age > ranges[ranges.length - 1][0]) {
            lowerBound = ranges[ranges.length - 1][1];
            upperBound = ranges[ranges.length - 1][2];
        } else {
            for (int i = 0; i < ranges.length - 1; ++i) {
                if ((age > ranges[i][0]) && (age <= ranges[i + 1][0])) {
                    // The result is truncated to int. Age 42 lies between rows 39 and 45, so lower
                    // = 45 + (30 - 45) * 3 / 6 = 37.5, stored as 37, and upper = 60 + (40 - 60) *
                    // 3 / 6 = 50.
                    lowerBound = (int) (ranges[i][1] + ((ranges[i + 1][1] - ranges[i][1]) * 1.0f * (age - ranges[i][0])) / (ranges[i + 1][0] - ranges[i][0]));
                    upperBound = (int) (ranges[i][2] + ((ranges[i + 1][2] - ranges[i][2]) * 1.0f * (age - ranges[i][0])) / (ranges[i + 1][0] - ranges[i][0]));
                }
            }
        }

        int[] colors = new int[]{getResources().getColor(R.color.red_color), getResources().getColor(R.color.level_1_color), getResources().getColor(R.color.good_color)};
        // Boundaries 1, lower, upper and 100 give three bands of equal width, coloured red,
        // level-1 and good.
        resultBar.setData(getResources().getStringArray(R.array.short_of_breath_level), new float[]{1, lowerBound, upperBound, 100}, new float[]{0.31f, 0.31f, 0.31f}, colors);
        showTimer(0);
        resultBar.setShowValue(true);
        resultBar.postInvalidate();

        ((TextView) findViewById(R.id.txtRemark)).setText(getResources().getString(R.string.lbl_not_evaluate));
    }

    @Override
    protected final void prepareExit() {
        if (timer != null) {
            timer.stopTimer();
        }
        if (handler != null) {
            // Pending timer messages are dropped so that none update the view after exit.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void btnBeginTest_onClick(View v) {
        timer = new StopwatchThread(this);
        timer.start();

        findViewById(R.id.btnStart).setVisibility(View.GONE);
        findViewById(R.id.btnStop).setVisibility(View.VISIBLE);
        // The bar is reset to 0 while a new attempt runs.
        resultBar.setValue(0);
        resultBar.postInvalidate();
    }

    public void btnNewPlan_onClick(View v) {
        setResult(1);
        finish();
    }

    public void btnStopTest_onClick(View v) {
        timer.stopTimer();

        findViewById(R.id.btnStart).setVisibility(View.VISIBLE);
        findViewById(R.id.btnStop).setVisibility(View.GONE);
        // Milliseconds are truncated to whole seconds, so 29,900 ms shows as 29.
        resultBar.setValue(timer.getElapsedMillis() / 1000);
        resultBar.postInvalidate();

        String[] tips = getResources().getStringArray(R.array.short_of_breath_remark);
        TextView txtRemark = (TextView) findViewById(R.id.txtRemark);

        if (resultBar.getValue() < lowerBound) {
            txtRemark.setText(tips[0]);
            // Only a result below the lower limit also shows the prompt to create a plan.
            showTipRes(R.string.breath_too_short_create_plan);
        } else if (resultBar.getValue() < upperBound) {
            txtRemark.setText(tips[1]);
        } else {
            txtRemark.setText(tips[2]);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            showTimer(msg.getData().getInt("timmer"));
        }

        return false;
    }
}
