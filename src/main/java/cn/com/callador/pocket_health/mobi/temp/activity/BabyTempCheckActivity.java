/*
 * Runs the baby temperature check screen on top of CheckMonitorActivity. onInit wires the views
 * and grey placeholders. onDataReceived fills liquidTempView from each summary's median and
 * emvTempView from its variance. imgItem_onClick turns the stored readings into one of two
 * evaluations. Health tips come from the local tip database when the holder's age is 0, or
 * otherwise from a network query that replies to the shared handler. Both tip paths end with
 * message 62, which binds the filled TipSwitcher to the text switcher.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.activity.CheckMonitorActivity;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckStatus;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi.base_check.protocol.CheckResultInfo;
import cn.com.callador.pocket_health.mobi.base_check.report.TipSwitcher;
import cn.com.callador.pocket_health.mobi.db.HealthTipDatabase;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 宝宝体温
 */
public class BabyTempCheckActivity extends CheckMonitorActivity implements
	TaskCallback {
    private TextView liquidTempView;

    private TextView emvTempView;

    /**
     * Index 0 pairs with babyTempLabels[0] for the first evaluation and index 1 with
     * babyTempLabels[1] for the second. Both arrays are filled in onInit, so imgItem_onClick needs
     * onInit to have run first.
     */
    private ImageView[] babyTempImages;

    private TextView[] babyTempLabels;

    /**
     * Unrounded median from the last nonzero reading. It stays 0 until a reading arrives, and
     * imgItem_onClick treats 0 as not measured.
     */
    private float liquidTemp;

    /**
     * Unrounded variance from the last nonzero reading. Until one arrives it stays 0, which lies
     * outside the 26 to 28 band tested in imgItem_onClick.
     */
    private float emvTemp;

    private NetworkPrompt healthTipsHelper;

    /**
     * Holds the tips, whether set from the database or parsed from the network reply. It shows
     * them only after handleMessage binds it.
     */
    private TipSwitcher checkDataManager;

    @Override
    public final void runTask(Runnable task) {
	healthTipsHelper.runWhenNetworkReady(task);
    }

    @Override
    protected final int getLayoutId() {
	return R.layout.baby_temp_check;
    }

    @Override
    protected final int getChartViewId() {
	return 0;
    }

    @Override
    protected final int getBtFlags() {
	return 2;
    }

    @Override
    public final void onResult(int mode) {
	// Mode 8 runs the task queued in onInit on a new thread. Any other mode only hides the tips
	// progress view.
	if (mode == 8) {
	    new Thread(healthTipsHelper.takeNextTask()).start();
	} else {
	    findViewById(R.id.vw_prog_baby_temp_tips).setVisibility(View.GONE);
	}
    }

    @Override
    protected final void onHeartRateRules(List summaries) {

    }

    @Override
    protected final void onSocketError() {
	onSocketFailure();
    }

    @Override
    protected final void onParserReady(CheckResultInfo data) {

    }

    @Override
    protected final void onDataReceived(List summaries) {
	// Each summary is applied in turn, so a later summary with nonzero values overwrites an
	// earlier one. A zero field leaves the previous text and value in place.
	for (CheckSummary summary : (List<CheckSummary>) summaries) {
	    if (summary.getMedian() != 0) {
		// 保留一位小数
		liquidTempView.setText(ChartUtils
			.floatToString(Math.round(summary.getMedian() * 10) / (float) 10));
		// The field keeps the unrounded value: a median of 37.46 is shown as 37.5 (374.6 rounds to
		// 375, then is divided by 10) but is compared as 37.46 in imgItem_onClick.
		liquidTemp = summary.getMedian();
		findViewById(R.id.txtTempUnit1).setVisibility(View.VISIBLE);
	    }
	    if (summary.getVariance() != 0) {
		// Same rounding as above, applied to the variance; for example 26.84 becomes 268.4, rounds
		// to 268 and shows as 26.8.
		emvTempView.setText(ChartUtils
			.floatToString(Math.round(summary.getVariance() * 10) / (float) 10));
		emvTemp = summary.getVariance();
		findViewById(R.id.txtTempUnit2).setVisibility(View.VISIBLE);
	    }
	}

    }

    @Override
    protected final void onWaveStop() {

    }

    @Override
    protected final void onWaveStart() {

    }

    @Override
    protected final void onInit() {
	healthTipsHelper = new NetworkPrompt();
	liquidTempView = (TextView) findViewById(R.id.txtLiquidTemp);
	emvTempView = (TextView) findViewById(R.id.txtEmvTemp);
	babyTempImages = new ImageView[2];
	babyTempImages[0] = ((ImageView) findViewById(R.id.imgBabyTemp1));
	babyTempImages[1] = ((ImageView) findViewById(R.id.imgBabyTemp2));
	babyTempLabels = new TextView[2];
	babyTempLabels[0] = ((TextView) findViewById(R.id.txtBabyTemp1));
	babyTempLabels[1] = ((TextView) findViewById(R.id.txtBabyTemp2));
	// Grey placeholders stay until onDataReceived writes a measured value.
	liquidTempView.setText(Html.fromHtml("<font color=#c0c0c0>"
		+ getResources().getString(R.string.lbl_not_check)
		+ "</font>"));
	emvTempView.setText(Html.fromHtml("<font color=#c0c0c0>"
		+ getResources().getString(R.string.lbl_not_check)
		+ "</font>"));
	babyTempLabels[0].setText(Html.fromHtml("<font color=#c0c0c0>"
		+ getResources().getString(R.string.lbl_not_evaluate)
		+ "</font><br>"));
	babyTempLabels[1].setText(Html.fromHtml("<font color=#c0c0c0>"
		+ getResources().getString(R.string.lbl_not_evaluate)
		+ "</font><br>"));
	showBtPanel();

	// The switcher is limited to the baby_temperature key, the same item name used by both the
	// database lookup and the network query below.
	checkDataManager = new TipSwitcher(this);
	checkDataManager.setVisibleKeys("baby_temperature");

	// 本地读取健康小贴士，否则通过网络查询
	if (CheckDataHolder.getInstance().getAge() == 0) {
	    HealthTipDatabase db = new HealthTipDatabase();
	    checkDataManager.setTips(db
		    .queryTipsByItems(new String[] { "baby_temperature" }));
	    // The database is closed right after its single query; nothing else in this class reads
	    // it.
	    db.close();
	    // Posting 62 instead of binding here lets handleMessage do the binding, the same step the
	    // network path ends in.
	    handler.sendEmptyMessage(62);
	} else {
	    Map params = new HashMap();
	    params.put("items", "baby_temperature");
	    // 61 is the code the reply should carry, matching the first branch of handleMessage. The
	    // task is only queued here, not started.
	    healthTipsHelper.addPendingTask(new DataSyncTask2(
		    "queryHealthTips", params, handler, 61));

	    // The activity is passed in both positions. As the TaskCallback, its onResult either
	    // starts the queued query or hides the progress view.
	    healthTipsHelper.checkNetwork(this, this,
		    R.raw.net_conn_prompt_query);

	    // The progress view stays visible until a List reply, the 351 error branch or a non-8
	    // onResult hides it.
	    findViewById(R.id.vw_prog_baby_temp_tips)
		    .setVisibility(View.VISIBLE);
	}
    }

    @Override
    protected final void onConnected() {

    }

    // 61: 查询结果返回, 62: 显示小贴士, 351: 网络错误
    @Override
    public boolean handleMessage(Message msg) {
	if (msg.what == 61) {
	    // Anything other than a List, including null, counts as a failed query and is rerouted to
	    // the 351 branch.
	    Object result = DataSyncTask2.fromMessage(msg);
	    if (result instanceof List) {
		checkDataManager.parseTips((List) result);
		findViewById(R.id.vw_prog_baby_temp_tips).setVisibility(
			View.GONE);
		// The tips are parsed before 62 is sent, so the switcher is bound only after it holds
		// them.
		handler.sendEmptyMessage(62);
	    } else {
		handler.sendEmptyMessage(351);
	    }
	} else if (msg.what == 351) {
	    ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
	    findViewById(R.id.vw_prog_baby_temp_tips).setVisibility(View.GONE);
	} else if (msg.what == 62) {

	    checkDataManager.bindSwitcher((TextSwitcher) findViewById(R.id.txtSwitcherTemperature));

	}

	// Every message, whether handled above or not, still goes to the superclass, and the
	// superclass's answer is returned.
	return super.handleMessage(msg);
    };

    public void imgItem_onClick(View v) {
	if (liquidTemp == 0) {
	    ToastUtil.showToastRes(this,
		    R.string.err_baby_temp_not_checked);
	    return;
	}

	// The scroll view's first child must be a LinearLayout; its last two children are restyled
	// below.
	LinearLayout scrollView = (LinearLayout) ((ScrollView) findViewById(R.id.vw_main_scroll_view))
		.getChildAt(0);

	// The second-to-last child's left margin is reused on all four sides of both children. For
	// example, a left margin of 12 gives each child 12 all round, full width and wrapped height.
	View firstView = scrollView.getChildAt(scrollView.getChildCount() - 2);
	int marginLeft = ((LinearLayout.LayoutParams) firstView.getLayoutParams()).leftMargin;
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	params.leftMargin = marginLeft;
	params.topMargin = marginLeft;
	params.rightMargin = marginLeft;
	params.bottomMargin = marginLeft;

	View lastView = scrollView.getChildAt(scrollView.getChildCount() - 1);
	LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	params2.leftMargin = marginLeft;
	params2.topMargin = marginLeft;
	params2.rightMargin = marginLeft;
	params2.bottomMargin = marginLeft;

	firstView.setLayoutParams(params);
	lastView.setLayoutParams(params2);
	// Either the first image or the first title selects the first evaluation; any other clicked
	// view falls to the second.
	if ((v.getId() == babyTempImages[0].getId())
		|| (v.getId() == R.id.txt_baby_temp_title1)) {
	    babyTempImages[0].setImageResource(R.drawable.btn_check_on);
	    babyTempImages[1].setImageResource(R.drawable.btn_check_off);

	    // The thresholds apply to the unrounded liquidTemp. Below 38 picks baby_tempe_lt_38, 38 to
	    // 42 inclusive picks baby_tempe_between_35_and_42, and above 42 picks baby_tempe_gt_42.
	    // For example, 39.5 takes the middle string.
	    if (liquidTemp < 38.0F) {
		babyTempLabels[0].setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;"
			+ getResources().getString(
				R.string.baby_tempe_lt_38)));
	    } else if (liquidTemp <= 42.0F) {
		babyTempLabels[0].setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;"
			+ getResources().getString(
				R.string.baby_tempe_between_35_and_42)));
	    } else {
		babyTempLabels[0].setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;"
			+ getResources().getString(
				R.string.baby_tempe_gt_42)));
	    }
	    // The unselected evaluation goes back to the not-evaluated text, in a lighter grey than
	    // the #c0c0c0 placeholders set in onInit.
	    babyTempLabels[1].setText(Html.fromHtml("<font color=#f0f0f0>"
		    + getResources().getString(R.string.lbl_not_evaluate)
		    + "</font>"));
	} else {
	    babyTempImages[0].setImageResource(R.drawable.btn_check_off);
	    babyTempImages[1].setImageResource(R.drawable.btn_check_on);
	    // Both bounds are inclusive. liquidTemp 39 with emvTemp 27 is good, and 39 with 29 is bad.
	    // An emvTemp that was never received stays 0 and always gives the bad text.
	    if ((liquidTemp >= 38.0F) && (liquidTemp <= 40.0F)
		    && (emvTemp >= 26.0F) && (emvTemp <= 28.0F)) {
		babyTempLabels[1].setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;"
			+ getResources().getString(R.string.baby_temp_bath_good)));
	    } else {
		babyTempLabels[1].setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;"
			+ getResources().getString(R.string.baby_temp_bath_bad)));
	    }
	    babyTempLabels[0].setText(Html.fromHtml("<font color=#f0f0f0>"
		    + getResources().getString(R.string.lbl_not_evaluate)
		    + "</font>"));
	}
	// Same test as the branch choice above: the emv block is hidden for the first evaluation and
	// shown for the second.
	findViewById(R.id.vw_baby_emv_temp).setVisibility(
		((v.getId() == babyTempImages[0].getId())
			|| (v.getId() == R.id.txt_baby_temp_title1)) ? View.GONE
			: View.VISIBLE);
    }

    @Override
    protected final String getHelpText() {
	return getResources().getString(R.string.msg_bt_init_tip_surf_temp);
    }

    @Override
    protected final CheckStatus getCheckStatus() {
	CheckStatus ls = new CheckStatus();
	ls.setLabel("baby_temp_check");
	return ls;
    }
}
