/*
 * Scores a finished intelligence test and shows the report. setupViews compares each cached
 * question's chosen answer, stored in the cache extras under the question id, with its reference
 * key. It turns the count into a percentage, colors and labels it, and builds the SMS share text.
 * For a user with a positive id, the result is saved locally, queued for upload, or both,
 * depending on the age value. Tips come from the local database or a queued remote query. Handler
 * messages 61, 62 and 351 carry the tip result, the binding step and the network error.
 */
package cn.com.callador.pocket_health.mobi.intelligence.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.report.TipSwitcher;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportBodyPartActivity;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.db.HealthTipDatabase;
import cn.com.callador.pocket_health.mobi.intelligence.cache.IntelligenceCache;
import cn.com.callador.pocket_health.mobi.intelligence.model.IntelligenceItem;
import cn.com.callador.pocket_health.mobi.intelligence.model.IntelligenceRecord;
import cn.com.callador.pocket_health.mobi.intelligence.widget.IntelligenceBar;
import cn.com.callador.pocket_health.mobi.report.activity.SharedBySMSActivity;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntelligenceReportActivity extends BaseActivity implements Handler.Callback, TaskCallback {

	private IntelligenceCache manager = IntelligenceCache.getInstance();

	/**
	 * Raw list of IntelligenceItem, in question order.
	 */
	private List testRecords;

	private TipSwitcher tipsView;

	/**
	 * Holds pending sync tasks and runs them once the network check passes.
	 */
	private NetworkPrompt taskQueue;

	protected Handler handler;

	@Override
	protected final int getLayoutId() {
		return R.layout.intelligence_report;
	}

	/**
	 * A count of 8 runs the next queued task on a new thread; any other count hides the tips
	 * progress view.
	 */
	@Override
	public final void onResult(int count) {
		if(count == 8) {
			new Thread(taskQueue.takeNextTask()).start();
		} else {
			findViewById(R.id.vw_prog_intelligence_tips).setVisibility(View.GONE);
		}
	}
	
	@Override
	public final void runTask(Runnable task) {
		taskQueue.runWhenNetworkReady(task);
	}

	@Override
	protected final void prepareExit() {
	}

	@Override
	protected final void setupViews() {

		taskQueue = new NetworkPrompt();
		handler = new Handler(this);

		testRecords = manager.getItems();
		String strAnswer = "";
		int intCorrectCount = 0;

		for (int i = 0; i < testRecords.size(); i++) {
			IntelligenceItem item = (IntelligenceItem) testRecords.get(i);
			// Each item must have an Integer in the extras under its id; a missing entry fails on
			// unboxing.
			int localAnswerId = (Integer) manager.getExtras().get(item.getId());
			if (localAnswerId == item.getRefKey()) {
				intCorrectCount++;
			}
			// Builds the answer ids comma-separated in question order, for example "3,1,4".
			strAnswer += (strAnswer.length() == 0 ? "" : ",") + localAnswerId;
		}
		// Percentage correct: 7 of 9 gives 77.78. An empty list gives 0/0, which is NaN; NaN fails
		// both checks below, so it keeps the good color and the 80 remark.
		float intScore = (float) (intCorrectCount * 100) / (float) testRecords.size();
		TextView txtIntelligenceValue = (TextView) findViewById(R.id.txtIntelligenceValue);
		TextView txtIntelligenceRemark = (TextView) findViewById(R.id.txtIntelligenceRemark);
		String strScore = "";
		int intColor = getResources().getColor(R.color.good_color);
		String strRemark = getResources().getString(R.string.intelligence_result_80);
		// Below 80 gives red and result_0, 80 up to under 94 gives the good color and result_80,
		// and 94 or more gives red and result_94.
		if(intScore < 80) {
			intColor = getResources().getColor(R.color.red_color);
			strRemark = getResources().getString(R.string.intelligence_result_0);
		} else if(intScore >= 94) {
			intColor = getResources().getColor(R.color.red_color);
			strRemark = getResources().getString(R.string.intelligence_result_94);
		}
		txtIntelligenceValue.setTextColor(intColor);
		// Rounds to one decimal for display: 77.777 becomes 778 after times-ten rounding, then
		// 77.8.
		strScore = ChartUtils.floatToString(((float)Math.round(intScore * 10)) / 10);
		txtIntelligenceValue.setText(strScore);
		txtIntelligenceRemark.setText(strRemark);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		IntelligenceBar scoreBar = (IntelligenceBar) findViewById(R.id.objIntelligenceBar);
		// The bar gets the unrounded score.
		scoreBar.setScore(intScore);
		scoreBar.loadMarkers();
		
		SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.report_list_date_format));
		shareContent = getResources().getString(R.string.intelligence_sms_content);
		shareContent = shareContent.replace("${DATE}", sdf.format(new Date()));
		// The share text uses the rounded score as displayed.
		shareContent = shareContent.replace("${SCORE}", txtIntelligenceValue.getText());
		shareContent = shareContent.replace("${REMARK}", strRemark);
		
		// The report and its user must already be set by the help or user-select screen. An id of
		// 0 or less saves and uploads nothing.
		int localUserId = CheckDataHolder.getInstance().getReport().getUser().getId();
		if (localUserId > 0) {
			IntelligenceRecord record = new IntelligenceRecord();
			record.setUserId(localUserId);
			record.setTestDate(new Date());
			record.setScore(intScore);
			record.setAnswers(strAnswer);
			// Age 0 saves locally only, age 2 saves and uploads, and any other nonzero age uploads
			// only.
			if (CheckDataHolder.getInstance().getAge() == 0 || CheckDataHolder.getInstance().getAge() == 2) {
				DatabaseHelper databaseHelper = new DatabaseHelper(this);
				databaseHelper.saveIntelligenceRecord(record);
				databaseHelper.close();
			}
			if (CheckDataHolder.getInstance().getAge() != 0) {
				Map args = new HashMap();
				args.put("localUserId", localUserId);
				args.put("testDate", DatabaseHelper.dateToSeconds(record.getTestDate()));
				args.put("score", record.getScore());
				args.put("answers", record.getAnswers());
				args.put("remoteUserId", CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
				// The launching intent must carry extras; a missing testId reads as 0.
				args.put("testId", getIntent().getExtras().getInt("testId"));
				taskQueue.addPendingTask(new DataSyncTask2("saveIntelligenceRecord", args, handler, 63));
				taskQueue.checkNetwork(this, this, R.raw.net_conn_prompt_save);
			}
		}
		tipsView = new TipSwitcher(this);
		tipsView.setVisibleKeys("intelligence");
		// Age 0 loads tips locally and goes straight to message 62. Otherwise it queues a remote
		// tip query answered with 61 and shows the progress view.
		if(CheckDataHolder.getInstance().getAge() == 0) {
			HealthTipDatabase db = new HealthTipDatabase();
			tipsView.setTips(db.queryTipsByItems(new String[] { "intelligence" }));
			db.close();
			
			handler.sendEmptyMessage(62);
		} else {
			Map args = new HashMap();
			args.put("items", "intelligence");
			taskQueue.addPendingTask(new DataSyncTask2("queryHealthTips", args, handler, 61));
			taskQueue.checkNetwork(this, this, R.raw.net_conn_prompt_query);
			findViewById(R.id.vw_prog_intelligence_tips).setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
	}

	public void btnShowAllSymptom_onClick(View v) {
		navigate(CloudsReportBodyPartActivity.class, new Bundle(), false);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what == 61) {
			Object ret = DataSyncTask2.fromMessage(msg);
			// A non-list result counts as a network error and becomes message 351.
			if(ret instanceof List) {
				List tips = (List)ret;
				tipsView.parseTips(tips);
				
				findViewById(R.id.vw_prog_intelligence_tips).setVisibility(View.GONE);
				handler.sendEmptyMessage(62);
			} else {
				handler.sendEmptyMessage(351);	// sync net code error
			}
		} else if(msg.what == 351) {
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
			findViewById(R.id.vw_prog_intelligence_tips).setVisibility(View.GONE);
		} else if(msg.what == 62) {
			tipsView.bindSwitcher((TextSwitcher)findViewById(R.id.txtSwitcher));
			reportReady = true;
			ScrollView scrollView = (ScrollView)findViewById(R.id.vw_main_scroll_view);
			scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ReportLayoutListener(this, scrollView));
		}
		return false;
	}
	
	/**
	 * Built in setupViews and sent as "content" to the SMS share screen.
	 */
	private String shareContent;
	
	boolean reportReady;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_base_check_report, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false in every case, including after the SMS screen is started.
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.menu_shared_by_sms:
			Bundle bundle = new Bundle();
			bundle.putString("content", shareContent);
			bundle.putBoolean("isForResult", true);
			Intent smsIntent = new Intent(this, SharedBySMSActivity.class);
			smsIntent.putExtras(bundle);
			startActivityForResult(smsIntent, 1);
			break;
		}
		return result;
	}
}
