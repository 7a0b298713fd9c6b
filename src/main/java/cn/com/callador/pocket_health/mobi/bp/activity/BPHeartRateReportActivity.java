/*
 * Shows the pulse-rate tab of a blood-pressure report: a level chart, the value with its
 * description, rotating health tips and a spoken result. setupViews copies the BP record's heart
 * rate into the held report's sequence and sets up the chart from age and sex rules. It then loads
 * tips either from the local database or through a background DataSyncTask2 that answers with
 * message 61. Check rules are either used as already loaded or fetched by a task queued on
 * requestManager that answers with message 22. handleMessage turns those replies, and failures
 * reposted as 351, into calls to updateReportViews and tip binding (62).
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.base_check.report.TipSwitcher;
import cn.com.callador.pocket_health.mobi.base_check.widget.LevelbarView;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportSymptomActivity;
import cn.com.callador.pocket_health.mobi.db.HealthTipDatabase;
import cn.com.callador.pocket_health.mobi.report.activity.SharedBySMSActivity;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsPlanLoader;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 脉率报告
 * 
 */
public class BPHeartRateReportActivity extends BPReportBaseTab implements Handler.Callback, TaskCallback {

	/**
	 * Filled by setTips or parseTips; message 62 then binds it to the text switcher, so tips must
	 * be set before 62 is sent.
	 */
	private TipSwitcher tipsPresenter;

	/**
	 * Built with this activity as callback, so replies from background threads run in
	 * handleMessage on the thread that ran setupViews.
	 */
	protected Handler handler;
	/**
	 * Tasks added with addPendingTask wait here; checkNetwork leads to onResult or runTask, which
	 * start them.
	 */
	protected NetworkPrompt requestManager;

	@Override
	protected final void setupViews() {
		// initTabs runs first: it stops any audio and sets the loading text before the report
		// views are filled.
		initTabs();

		handler = new Handler(this);
		requestManager = new NetworkPrompt();

		CheckRecord record = CheckDataHolder.getInstance().getReport();
		// Without a record or its user no age or sex can be worked out, so the screen is left
		// without data.
		if (record == null || record.getUser() == null) {
			return;
		}
		
		// The heart rate is kept in the BP record's heartRate. It is copied into sequence, which the
		// chart, the value text and the audio read from here on.
		record.setSequence(record.getBpRecord().getHeartRate());

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Age counts the birth year as one: a user born 40 years before the current year gets 41.
		int age = Calendar.getInstance().get(Calendar.YEAR) - record.getUser().getYearOfBirth() + 1;
		int sex = record.getUser().getSex();

		LevelbarView chart = (LevelbarView) findViewById(R.id.objHeartRateChart);
		chart.setLevels(CheckRulesLoader.findRulesFor("heartRate", age, sex));
		// The chart starts at value 0 with markers loaded; the measured value is applied later in
		// updateReportViews.
		chart.setValue(0.0F);
		chart.setSize(metrics.widthPixels, metrics.heightPixels);
		chart.loadMarkers();

		tipsPresenter = new TipSwitcher(this);
		tipsPresenter.setVisibleKeys("heartRate");

		// An age of 0 takes the offline path: tips come from the local database and are bound at
		// once. Any other age starts a network query, and its progress view stays visible until
		// message 61 or 351 arrives.
		if (CheckDataHolder.getInstance().getAge() == 0) {
			HealthTipDatabase db = new HealthTipDatabase();
			tipsPresenter.setTips(db.queryTipsByItems(new String[] { "heartRate" }));
			db.close();
			handler.sendEmptyMessage(62);
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("items", "heartRate");
			// The thread is started directly rather than through requestManager, so no network
			// prompt comes before the tips query.
			Thread t = new Thread(new DataSyncTask2("queryHealthTips", params, handler, 61));
			t.start();
			findViewById(R.id.vw_prog_heart_rate_tips).setVisibility(View.VISIBLE);
		}

		((TextView) findViewById(R.id.txtHeartRate)).setText("" + CheckDataHolder.getInstance().getReport().getSequence());

		// The resource flag "0" draws the report from the rules already held. Otherwise rules and
		// results are fetched first, and checkNetwork asks about the connection before the task
		// runs.
		if (getResources().getString(R.string.clouds_data_support).equals("0")) {
			updateReportViews();
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("items", "checkRules,cloudsReports");
			requestManager.addPendingTask(new DataSyncTask2("queryCheckRulesAndResults", params, handler, 22));
			requestManager.checkNetwork(this, this, R.raw.net_conn_prompt_gen_report);
		}

	}

	/**
	 * Codes: 22 is the rules reply, 61 the tips reply, 351 a failed request whose "url" extra
	 * names it, 62 binds tips, 101/102/105/110 belong to the sports plan, and 103/112 are network
	 * errors. Returning false lets the Handler's own handleMessage run as well.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 22) {
			showContent();
			Object result = DataSyncTask2.fromMessage(msg);
			// Only a map counts as rules data; anything else, null included, is reposted as 351 so
			// the failure branch handles it.
			if (result instanceof AbstractMap<?, ?>) {   //得到规则
				CheckRulesLoader.parseCloudData((Map<String, Object>) result);
				updateReportViews();
			} else {  //规则错误
				Message error = handler.obtainMessage(351);
				error.getData().putString("url", "queryCheckRulesAndResults");
				error.sendToTarget();
			}
		} else if (msg.what == 61) {
			Object result = DataSyncTask2.fromMessage(msg);
			if (result instanceof List<?>) {
				List<Map<String, Object>> tips = (List<Map<String, Object>>) result;
				tipsPresenter.parseTips(tips);
				findViewById(R.id.vw_prog_heart_rate_tips).setVisibility(View.GONE);
				handler.sendEmptyMessage(62);
			} else {   //建议读取错误
				Message error = handler.obtainMessage(351);
				error.getData().putString("url", "queryHealthTips");
				error.sendToTarget();
			}
		} else if (msg.what == 351) { //请求错误
			Bundle data = msg.getData();
			// The url is matched by substring. A failed tips query reloads tips from the local
			// database and binds them. A failed rules query still draws the report from the rules
			// already loaded.
			if (data.getString("url").indexOf("queryHealthTips") != -1) {
				HealthTipDatabase db = new HealthTipDatabase();
				tipsPresenter.setTips(db.queryTipsByItems(new String[] { "heartRate" }));
				db.close();
				findViewById(R.id.vw_prog_heart_rate_tips).setVisibility(View.GONE);
				handler.sendEmptyMessage(62);
			} else if (data.getString("url").indexOf("queryCheckRulesAndResults") != -1) {
				updateReportViews();
			}
			showContent();
		} else if (msg.what == 62) {
			tipsPresenter.bindSwitcher((TextSwitcher) findViewById(R.id.txtSwitcherHeartrate));
		} else if (msg.what == 101 || msg.what == 102 || msg.what == 105 || msg.what == 110) {
			showContent();
			SportsPlanLoader.handleMessage(msg, this, handler);
		} else if (msg.what == 103 || msg.what == 112) {
			showContent();
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
		}
		return false;
	}

	@Override
	public final void onResult(int taskCode) {
		// Code 8 means the next queued task may run: it is taken from requestManager and run on a
		// new thread while loading shows. Any other code only hides loading.
		if (taskCode == 8) {  //取下一个任务数据并执行
			showLoading();
			new Thread(requestManager.takeNextTask()).start();
		} else {
			showContent();  //释放
		}
	}

	@Override
	public final void runTask(Runnable task) {
		// Defers the task until requestManager sees the network as ready.
		requestManager.runWhenNetworkReady(task);
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.bp_heart_rate_report;
	}

	@Override
	protected final void fillReturnBundle(Bundle bundle) {
	}

	public void btnCloudsReport_onClick(View clickedView) {
		Bundle bundle = new Bundle();
		// Item code 2 tells the symptom screen that the pulse-rate item was chosen.
		bundle.putInt("items", 2);  //脉率报告项
		navigate(CloudsReportSymptomActivity.class, bundle, false);
	}

	/**
	 * Fills the placeholders of the SMS template from the held report and opens the SMS screen
	 * with request code 1. For example, sbp 118.6 becomes "119".
	 */
	public void btnSharedBySMS_onClick(View clickedView) {
		SimpleDateFormat sdf = new SimpleDateFormat(this.getResources().getString(R.string.report_list_date_long_format));
		// getSbp() fills the systolic slot, getDbp() the diastolic slot and getHeartRate() the
		// heart rate. All three are rounded to whole numbers.
		String msg = getResources().getString(R.string.bp_report_sms_content).
				replace("${USER}", CheckDataHolder.getInstance().getReport().getUser().getNickName()).
				replace("${SBP}", "" + Math.round(CheckDataHolder.getInstance().getReport().getBpRecord().getSbp())).
				replace("${DBP}", "" + Math.round(CheckDataHolder.getInstance().getReport().getBpRecord().getDbp())).
				replace("${DATE}", sdf.format(CheckDataHolder.getInstance().getReport().getBpRecord().getCheckDate())).
				replace("${HEART_RATE}", "" + Math.round(CheckDataHolder.getInstance().getReport().getBpRecord().getHeartRate()));
		Bundle bundle = new Bundle();
		bundle.putString("content", msg);
		bundle.putString("user_name", "");
		navigate(SharedBySMSActivity.class, bundle, false, 1);
	}

	public void btnSportsPlan_onClick(View clickedView) {
		requestManager.addPendingTask(new SportsPlanLoader(this, 1, handler));
		requestManager.checkNetwork(this, BPHeartRateReportActivity.this, R.raw.net_conn_prompt_query);
	}

	/**
	 * Recomputes age and sex, reapplies the heart-rate rules with a floor of 40, sets the value,
	 * then updates texts, the clouds button colour and the audio queue, in that order.
	 */
	private void updateReportViews() {

		CheckRecord report = CheckDataHolder.getInstance().getReport();
		int age = Calendar.getInstance().get(Calendar.YEAR) - report.getUser().getYearOfBirth() + 1;
		int sex = report.getUser().getSex();

		LevelbarView chart = (LevelbarView) findViewById(R.id.objHeartRateChart);
		List rules = CheckRulesLoader.findRulesFor("heartRate", age, sex);
		chart.setMinValue(40.0F);
		chart.setLevels(rules);
		chart.setValue(report.getSequence());

		TextView heartrateValue = (TextView) findViewById(R.id.txtHeartRate);
		TextView heartrateLabel = (TextView) findViewById(R.id.txtHeartRateRemark);

		// Refreshes the selected level before getLabel and getDescription are read below.
		chart.updateSelectedLevel();
		// A sequence of 0 means no reading, so both value and remark show the not-checked label.
		if (report.getSequence() == 0) {
			heartrateValue.setText(this.getResources().getString(R.string.lbl_not_check));
			heartrateLabel.setText(this.getResources().getString(R.string.lbl_not_check));
		} else {
			// The chart label is put into a font colour as hex digits; a sequence of 72 shows as a
			// large "72" followed by "(bpm)".
			heartrateValue.setText(Html.fromHtml("<font color=\"#" + chart.getLabel() + "\"><big>" + report.getSequence() + "</big></font> (bpm)"));
			heartrateLabel.setText(Html.fromHtml("&nbsp;&nbsp;" + chart.getDescription()));
		}

		// A non-zero selected level colours the clouds report button with the error colour; level
		// 0 keeps the normal colour.
		if (chart.updateSelectedLevel() != 0) {
			Button btnCloudsReport = (Button) findViewById(R.id.btnHeartRateCloudsReport);
			btnCloudsReport.setTextColor(this.getResources().getColor(R.color.btn_clouds_report_text_error));
		} else {
			Button btnCloudsReport = (Button) findViewById(R.id.btnHeartRateCloudsReport);
			btnCloudsReport.setTextColor(this.getResources().getColor(R.color.btn_clouds_report_text_normal));
		}

		// Audio order is intro clip, spoken number, unit, then the verdict.
		queue("audios/audio_hr");

		announce("" + report.getSequence());
		queue("audios/hr_unit");
		// Precision 0 plays only the good result. Otherwise colours 21/24 and 23/27 pick their own
		// clips, any other colour a generic one, and the prompts for the clouds report and sports
		// plan buttons follow.
		if (chart.getSelectedLevel().getPrecision() == 0) {
			queue("audios/result_good");
		} else {
			if (chart.getSelectedLevel().getColor() == 21 || chart.getSelectedLevel().getColor() == 24) {
				queue("audios/result_21");
			} else if (chart.getSelectedLevel().getColor() == 23 || chart.getSelectedLevel().getColor() == 27) {
				queue("audios/result_23");
			} else {
				queue("audios/health_level_1");
			}
			queue("audios/clouds_report_btn");
			queue("audios/sports_plan_btn");
		}
	}

	/**
	 * Left empty; report audio is queued in updateReportViews instead.
	 */
	@Override
	protected final void playReportAudio() {
	}

	@Override
	protected final void onReportReady() {
	}
}
