/*
 * Runs a live ECG measurement and builds an EcgRecord from it. onInit clears the report's ECG and
 * BP records and creates a fresh record and buffers. The base class then feeds raw values,
 * second-stream samples, filtered waves and sample windows to the matching callbacks. Each window
 * whose rate is within 8 of the filtered rate is averaged into hrValues. After 20 such windows
 * with a positive heart rate, the report button appears and may open ECGReportActivity
 * automatically. prepareExit queues a sync of the record and, after 8 seconds or more, posts the
 * raw buffers and counts to a debug endpoint.
 */
package cn.com.callador.pocket_health.mobi.ecg.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.activity.MonitorPollThread;
import cn.com.callador.pocket_health.mobi.base_check.activity.ProgressMessageThread;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckData;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckStatus;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.bp.activity.ECGWaveBaseActivity;
import cn.com.callador.pocket_health.mobi.bp.calc.ResultLists;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.widget.WeveFormView;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.ecg.report.EcgRemarkBuilder;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ProgressBar;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 心电测试
 */
public class ECGTestActivity extends ECGWaveBaseActivity implements TaskCallback {
	
	public void btnViewReport_onClick(View v) {
		// The report activity reads the record from CheckDataHolder, so it must be stored there
		// before navigating.
		CheckDataHolder.getInstance().getReport().setEcgRecord(ecgResult);
		navigate(ECGReportActivity.class, new Bundle(), true);
	}
	
	public void btnViewReportGray_onClick(View v) {
		// The grey button stands in until 20 windows are accepted and only shows a waiting toast.
		ToastUtil.showToastRes(this, R.string.msg_view_report_waiting_for_data);
	}

	/**
	 * All three are comma-joined and sent only in prepareExit. recentHrBuffer gets a
	 * "previous,current;" pair for every window with at least 4 records, pulsePoints every raw
	 * value, and ecgPointsBuffer every second-stream value.
	 */
	private StringBuffer recentHrBuffer;
	private StringBuffer pulsePoints;
	private StringBuffer ecgPointsBuffer;
	
	/**
	 * One comma-joined string of window values per accepted window. Its size drives progress out
	 * of 20 and picks the saved wave.
	 */
	private List heartRateSamples;
	
	/**
	 * Set from the filtered wave in drawFilteredWave; each window's currentHr is compared against
	 * it.
	 */
	private float previousHr;
	private float currentHr;
	/**
	 * Integer averages of previousHr and currentHr, one per accepted window. They give the
	 * displayed heart rate and hrOutput.
	 */
	private List hrValues;
	/**
	 * Heart rate rules for the user's age and sex, looked up again on every accepted window.
	 */
	private List referenceValues;
	
	/**
	 * Created at most once, and only when auto-show is off for the user.
	 */
	private ProgressMessageThread autoReportThread;

	/**
	 * Network prompt that runs the record's SyncTask queued in prepareExit.
	 */
	protected NetworkPrompt clouds;

	/**
	 * ECG chart that draws each second-stream sample.
	 */
	private WeveFormView waveView2;

	cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord ecgResult;
	
	@Override
	protected final int getLayoutId() {
		return R.layout.ecg_test;
	}
	
	@Override
	protected final void drawFilteredWave(List values) {
		// Only records the filtered pulse rate; onSecondValues later compares each window against
		// it.
		List records = waveView.analyze(values).getSynced();
		
		previousHr = waveView.computePulseRate(records);
		
	}
	
	@Override
	protected final void onRawValue(int value) {
		if (pulsePoints.length() > 0)
			pulsePoints.append(",");
		pulsePoints.append(value);
		
		// A startTime of 0 marks the first raw value. That stops the help audio if it is playing
		// and starts the clock used in prepareExit.
		if (startTime == 0) {
			if (audioState == 1)
				stopMusic();
			startTime = new Date().getTime();
			queue("audios/hr_testing");
		}
	}

	@Override
	protected final void onSecondValues(List list) {
		ResultLists result = waveView.findWaveform(list);
		// Windows with fewer than 4 records are dropped before anything is logged.
		if (result == null || result.getRecords().size() < 4) return;
		
		currentHr = waveView.computePulseRate(result.getRecords());
		
		// The pair is logged even if the window is rejected on the next line.
		recentHrBuffer.append(previousHr).append(",").append(currentHr).append(";");
		
		// For example, previousHr 72 and currentHr 81 differ by 9 and are rejected. 72 and 79 are
		// kept: the rate window gets 75.5 and hrValues gets 75 from the int cast.
		if (Math.abs(previousHr - currentHr) > 8) return;
		
		super.setRateWindow((currentHr + previousHr) / 2);
		
		if (hrValues == null)
			hrValues = new ArrayList();
		hrValues.add((int) ((currentHr + previousHr) / 2));
		
		if (heartRateSamples == null)
			heartRateSamples = new ArrayList();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			if (sb.length() != 0) sb.append(",");
			sb.append(list.get(i));
		}
		heartRateSamples.add(sb.toString());
		
		// Progress counts heartRateSamples, so it is refreshed right after the new sample is
		// added.
		updateProgress();
		
		if (heartRateSamples.size() > 2 && Math.abs(previousHr - currentHr) <= 5) {
			// Analysis runs only after more than two samples, and only when the two rates agree
			// within 5.
			EcgRemarkBuilder.analyze(waveView, result.getRecords(), ecgResult);
		}
		
		// getHeartRate still holds the average from the previous accepted window, since it is set
		// further down.
		if (heartRateSamples.size() >= 20 && ecgResult.getHeartRate() > 0) {
			// The finished audio plays only while the report button is still hidden, so once per
			// test.
			if (findViewById(R.id.btnViewReport).getVisibility() == View.GONE)
				enqueueAudio("audios/hr_test_finished", R.raw.click_01);
			
			// Keeps the middle sample and is rewritten on every later window. Size 20 gives index
			// round(10.0) = 10; size 21 gives round(10.5) = 11.
			ecgResult.setWaveData((String) heartRateSamples.get(Math.round(heartRateSamples.size() / 2f)));
			
			findViewById(R.id.btnViewReport).setVisibility(View.VISIBLE);
			findViewById(R.id.btnViewReportGray).setVisibility(View.GONE);
			
			SharedPreferences pref = getSharedPreferences("ecg_test", MODE_PRIVATE);
			// Auto-show defaults to true and is stored per user id. When it is off, ProgressMessageThread
			// is created only once.
			if (!pref.getBoolean("auto_show_report_" + CheckDataHolder.getInstance().getReport().getUser().getId(), true) 
					&& autoReportThread == null) {
				autoReportThread = new ProgressMessageThread(this);
				autoReportThread.enableRunning();
				autoReportThread.start();
				
			}
		}
		
		// The average covers every accepted window so far; for example, 70, 74 and 75 give 73.
		float total = 0;
		for (Integer value : (List<Integer>) hrValues) {
			total = value.intValue() + total;
		}
		float average = total / hrValues.size();
		
		TextView heartRateText = (TextView)findViewById(R.id.txtHeartRate);
		heartRateText.setText(Math.round(average) + "");
		
		ecgResult.setHeartRate(Math.round(average));

		// Rules and results are loaded lazily on first use and kept in CheckDataHolder.
		if (CheckDataHolder.getInstance().getRules() == null) {
			CheckRulesLoader.loadRules(this);
		}
		if (CheckDataHolder.getInstance().getResults() == null) {
			CheckRulesLoader.loadResults(this);
		}
		
		CheckRecord record = CheckDataHolder.getInstance().getReport();
		// Age is the current year minus the birth year, plus one.
		referenceValues = CheckRulesLoader.findRulesFor("heartRate", 
				Calendar.getInstance().get(Calendar.YEAR) - record.getUser().getYearOfBirth() + 1, record.getUser().getSex());
		CheckData checkResult = CheckRulesLoader.findRule(Math.round(average), referenceValues);
		
		ImageView faceImage = (ImageView)findViewById(R.id.imgHeartRate);
		// Precision 0 from the matched rule shows the laughing face and the normal number colour;
		// anything else shows the crying face and the error colour.
		if (checkResult.getPrecision() == 0) {
			faceImage.setImageResource(R.drawable.laugh);
			heartRateText.setTextColor(getResources().getColor(R.color.health_chart_num));
		} else {
			faceImage.setImageResource(R.drawable.cry);
			heartRateText.setTextColor(getResources().getColor(R.color.health_chart_err_num));
		}
		
		// With auto-show on, this opens the report on the same window that first made the button
		// visible.
		if (findViewById(R.id.btnViewReport).getVisibility() == View.VISIBLE) {
			SharedPreferences pref = getSharedPreferences("ecg_test", MODE_PRIVATE);
			if (pref.getBoolean("auto_show_report_" + CheckDataHolder.getInstance().getReport().getUser().getId(), true))
				btnViewReport_onClick(null);
		}
		
	}

	@Override
	protected final void onSecondValue(int value) {
		// Each sample is both drawn and appended to the upload buffer.
		waveView2.submitSample(value);
		if (ecgPointsBuffer.length() > 0)
			ecgPointsBuffer.append(",");
		ecgPointsBuffer.append(value);
	}

	@Override
	public final void runTask(Runnable runnable) {
		clouds.runWhenNetworkReady(runnable);
	}

	@Override
	public final void onResult(int hasCanceled) {
		if (hasCanceled == 8) {
			// Code 8 starts the next queued task on a new thread; any other code returns to the
			// content.
			new Thread(clouds.takeNextTask()).start();
		} else {
			showContent();
		}
	}

	@Override
	protected final void prepareExit() {
		// The poll thread started in onConnected is stopped before anything is saved.
		super.prepareExit();
		if (checkView != null)
			checkView.setRunning(false);

		// Without wave data, meaning fewer than 20 accepted windows, neither the sync nor the
		// debug upload runs.
		if (ecgResult.getWaveData() == null
				|| ecgResult.getWaveData().length() == 0) {
			return;
		}
		
		ecgResult.setEndDate(new Date());

		// When age is set, the remote id replaces the local id set in onInit.
		if (CheckDataHolder.getInstance().getAge() != 0)
			ecgResult
					.setUserId(CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
		
		clouds.disableChecks();
		clouds.addPendingTask(new SyncTask(this));
		clouds.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		
		Map params = new HashMap();
		// Seconds since the first raw value. The startTime check keeps a test that never received
		// data from uploading.
		long diffTime = (new Date().getTime() - startTime) / 1000;
		params.put("checkTimes", diffTime);
		if (diffTime >= 8 && startTime != 0) {
			params.put("allPulsePoints", pulsePoints.toString());
			params.put("allEcgPoints", ecgPointsBuffer.toString());
			params.put("checkDate", new Date());
			if (CheckDataHolder.getInstance().getReport().getEcgRecord() != null)
				params.put("heartRate", CheckDataHolder.getInstance().getReport().getEcgRecord().getHeartRate());
			params.put("remoteUserId", CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
			
			String hrOutput = "";
			if (hrValues != null) {
				for (Object val : hrValues) {
					hrOutput += (hrOutput.length() == 0 ? "" : ",") + val;
				}
			}
			params.put("hrOutput", hrOutput);
			params.put("recentHrValues", recentHrBuffer.toString());
			String debugServerIp = getResources().getString(R.string.web_url);
			params.put("serverIp", debugServerIp.substring(7, debugServerIp.indexOf('/', 7)));
			params.put("leakCount", ecgResult.getLeakCount());
			params.put("stopCount", ecgResult.getStopCount());
			params.put("irregularCount", ecgResult.getIrregularCount());
			params.put("fastCount", ecgResult.getFastCount());
			params.put("slowCount", ecgResult.getSlowCount());
			
			String url = new StringBuilder(getResources().getString(R.string.ph_debug_url)).append(
				"/mobiDataSync.action?method=saveBpEcgParams").toString();
			new Thread(new DataSyncTask(getApplicationContext(), params, url)).start();
		}
		
	}

	@Override
	protected final void onInit() {
		waveView2 = (WeveFormView) findViewById(R.id.chartECG);
		waveView2.setWaveOffset(60);
		ecgResult = new cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord();
		ecgResult.setStartDate(new Date());
		// Local user id; prepareExit replaces it with the remote id when age is set.
		ecgResult.setUserId(CheckDataHolder.getInstance().getReport().getUser().getId());
		// 小屏幕时将内容放入滚动视图
		if (getResources().getDisplayMetrics().heightPixels < 800) {
			LinearLayout vw = (LinearLayout) findViewById(R.id.vw_main);
			 // Only a single child is moved into the scroll view. The ECG chart is then fixed at
			 // 80 dp, which is 120 px at density 1.5.
			 if (vw.getChildCount() == 1) {
				 View cntView = vw.getChildAt(0);
				 vw.removeViewAt(0);
				 ScrollView sv = new ScrollView(this);
				 LinearLayout ll = new LinearLayout(this);
				 ll.addView(cntView);
				 sv.addView(ll);
				 LinearLayout.LayoutParams rllps = new LinearLayout.LayoutParams(
						 ViewGroup.LayoutParams.FILL_PARENT, (int) (80 * getResources().getDisplayMetrics().density));
				 waveView2.setLayoutParams(rllps);
				 vw.addView(sv);
			}
		}
		clouds = new NetworkPrompt();
		// Clearing both records means no earlier test's data reaches the report.
		// btnViewReport_onClick sets the ECG record again.
		CheckDataHolder.getInstance().getReport().setEcgRecord((cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord) null);
		CheckDataHolder.getInstance().getReport().setBpRecord((Record) null);
		
		showBtPanel();
		// The buffers must exist before the first raw or second-stream value arrives, since both
		// callbacks append to them.
		recentHrBuffer = new StringBuffer();
		pulsePoints = new StringBuffer();
		ecgPointsBuffer = new StringBuffer();
		
		SharedPreferences pref = getSharedPreferences("ecg_test", MODE_PRIVATE);
		// The checkbox shows the per-user auto-show preference, which defaults to true.
		boolean isAutoShow = pref.getBoolean("auto_show_report_" + CheckDataHolder.getInstance().getReport().getUser().getId(), true);
		
		CheckBox chkAutoShowReport = (CheckBox) findViewById(R.id.chkAutoShowReport);
		chkAutoShowReport.setChecked(isAutoShow);
		chkAutoShowReport.setOnCheckedChangeListener(new AutoShowCheckListener(this));
	}
	
	@Override
	protected final void onConnected() {
		super.onConnected();
		// A new poll thread starts on every connect. prepareExit stops it.
		if (checkView != null)
			checkView.setRunning(false);
		checkView = new MonitorPollThread(this, "audios/bp_test_help");
		checkView.setRunning(true);
		checkView.start();
		new DelayedRefreshThread(this).start();
	}

	@Override
	protected final void onFingerOut() {
		// Finger-out warnings stop the current audio, but only while the report is not yet ready.
		if (findViewById(R.id.btnViewReport).getVisibility() == View.GONE) {
			stopMusic();
			queue("audios/finger_out");
			showTipRes(R.string.msg_bp_finger_in_alert);
		}
	}

	@Override
	protected final void onFingerIn() {
		if (currentDialog != null)
			currentDialog.dismiss();
	}

	private void updateProgress() {
		// The count of accepted windows is shown against a total of 20, and the rounded
		// getProgress value replaces ${PERCENT}.
		int count = heartRateSamples == null ? 0 : heartRateSamples.size();
		
		TextView txtProg = ((TextView) findViewById(R.id.txtBPProgress));
		String progMsg = getResources().getString(R.string.txt_bp_test_prog);
		
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.prog_bp_test);
		progressBar.setProgress(0, count, 20);
		progMsg = progMsg.replace("${PERCENT}", ChartUtils
				.floatToString((float) Math.round(progressBar.getProgress()))
				+ "%");
		
		txtProg.setText(Html.fromHtml(progMsg));
	}

	@Override
	protected final String getHelpText() {
		return getResources().getString(R.string.msg_bp_init_check_help);
	}

	@Override
	protected final CheckStatus getCheckStatus() {
		CheckStatus status = new CheckStatus();
		status.setLabel("ecg");
		// An ECG result (the wave kept at 20 windows) marks failed, which is logged as the ECG
		// count, and also cancelled, the ECG error count, if any count is non-zero. Without one it
		// is left as constructed.
		if (ecgResult != null && ecgResult.getWaveData() != null) {
			status.markFailed();
			if (ecgResult.getLeakCount() > 0
					|| ecgResult.getStopCount() > 0
					|| ecgResult.getIrregularCount() > 0
					|| ecgResult.getFastCount() > 0
					|| ecgResult.getSlowCount() > 0) {
				status.markCancelled();
			}
		}
		return status;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 22) {
			updateProgress();
		} else if (msg.what == 23) {
			Button btnViewReport = (Button) findViewById(R.id.btnViewReport);
			if (btnViewReport.getVisibility() == View.GONE) return false;
			
			// An even flag shows the pressed look and an odd flag the normal look, so alternating
			// flags make the visible button blink.
			int bgFlg = msg.getData().getInt("flag");
			if (bgFlg % 2 == 0) {
				btnViewReport.setTextColor(Color.parseColor("#ffced7"));
				btnViewReport.setBackgroundResource(R.drawable.btn_green_pressed);
			} else {
				btnViewReport.setTextColor(getResources().getColor(R.color.text_color));
				btnViewReport.setBackgroundResource(R.drawable.btn_green);
			}
		}
		
		// Every message except 23 on a hidden button also goes to the base class.
		return super.handleMessage(msg);
	}
}
