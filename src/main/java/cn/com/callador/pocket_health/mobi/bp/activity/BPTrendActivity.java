/*
 * Runs a blood-pressure trend check on pulse and ECG samples delivered through the base-class
 * callbacks. The sampling callbacks buffer the raw values as comma-separated strings, plot the ECG
 * and PTT curves, and show estimated sbp, dbp and the running mean heart rate. When the progress
 * bar reaches 100% or the user asks, saveAndShowReport builds a Record and an EcgRecord, stores
 * them in the shared CheckDataHolder report and opens a report screen. onInit either shows a
 * medical-history remark or calls startMeasurement, whose RecordLoader leads, via handleMessage
 * codes 23 and 24, to showNoInitState choosing calibration params and setting hasBpInput.
 * prepareExit re-sends the SaveBP broadcast when the report button's tag is set, and uploads the
 * session when at least 10 seconds were recorded.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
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
import cn.com.callador.pocket_health.mobi.base_check.activity.MonitorPollThread;
import cn.com.callador.pocket_health.mobi.base_check.protocol.UserDataSync;
import cn.com.callador.pocket_health.mobi.bp.calc.BpRangeConfig;
import cn.com.callador.pocket_health.mobi.bp.calc.BpTestStatus;
import cn.com.callador.pocket_health.mobi.bp.calc.PeakTracker;
import cn.com.callador.pocket_health.mobi.bp.calc.ResultLists;
import cn.com.callador.pocket_health.mobi.bp.model.Measurement;
import cn.com.callador.pocket_health.mobi.bp.model.Reading;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.service.RecordLoader;
import cn.com.callador.pocket_health.mobi.bp.widget.PTTView;
import cn.com.callador.pocket_health.mobi.bp.widget.WeveFormView;
import cn.com.callador.pocket_health.mobi.signal.jni.SignalFilter;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.ecg.report.EcgRemarkBuilder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.system.model.HelpConf;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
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
 * Implements TaskCallback so that runTask and onResult route queued network work through
 * taskRunner.
 */
public class BPTrendActivity extends BPCheckAndCommonUIActivity implements TaskCallback
{
	private WeveFormView ecgWaveView;
	private ProgressBar testProgressBar;
	/**
	 * Runs a FIR filter and then a moving average over every second raw pulse value; onInit
	 * flushes it before measuring starts.
	 */
	private SignalFilter signalFilter = new SignalFilter();
	private Measurement bpParams;
	private float sbpReturnValue = 0;
	private float dbpReturnValue = 0;
	/**
	 * Set by the first saveAndShowReport call. After that, showPressureAndPulse stops updating the
	 * display, and only a call with showMessage true rebuilds the record.
	 */
	private boolean resultReady;
	/**
	 * Filled only from readings whose ptt is positive; with hasBpInput they become the record's
	 * sbp, dbp and ptt.
	 */
	private float lastSbpValue, lastDbpValue, pttValue;
	/**
	 * Its error flag suppresses finger-out prompts and repeated error logs. The first in-range
	 * result and onIdleTimeout change it.
	 */
	private BpTestStatus fingerDetector;
	/**
	 * Collects PTT samples. Its peak count drives the progress bar, which is full at 22 peaks, and
	 * its trimmed mean is the fallback PTT for the record.
	 */
	private PeakTracker pttEstimator;
	/**
	 * Only its parity matters; it decimates raw pulse values two to one.
	 */
	private int sampleCounter = 0;

	/**
	 * Sliding window of at most 312 filtered pulse values; onRawValue creates it on the first
	 * sample.
	 */
	private List heartRateHistory;
	/**
	 * Snapshots appended once per batch. saveAndShowReport stores the middle element of each list.
	 */
	private List heartRateSegments, ecgSegments;
	private List pulseFilterResult, ecgFilterResult;
	private BpRangeConfig bpClassifier;
	private Record bpRecord;
	private EcgRecord ecgRecord;
	/**
	 * heartRateValues holds every mean heart-rate estimate received. referenceRanges holds the
	 * heart-rate rules for the user's age and sex.
	 */
	private List heartRateValues, referenceRanges;
	/**
	 * Raw session data for the uploads in prepareExit and onIdleTimeout, kept as comma-separated
	 * text.
	 */
	private StringBuffer pulsePointsBuffer, ecgPointsBuffer, heartRateBuffer, bpValuesBuffer;
	private BpCheckTimerThread checkStartThread;
	private RecordLoader bpCheckTask;
	private NetworkPrompt taskRunner;

	@Override
	protected final void prepareExit()
	{
		super.prepareExit();
		if (checkStartThread != null)
			checkStartThread.stopTimer();
		// The tag is set once a result has been shown. If resultReady is already true,
		// saveAndShowReport(false, false) does nothing, so only the broadcast goes out; otherwise
		// it first stores a record without opening the report.
		if ("must_save_bp_record".equals(findViewById(R.id.vw_btn_show_bp_report).getTag()))
		{
			saveAndShowReport(false, false);
			Intent bc = new Intent(getPackageName() + ".SaveBP");
			bc.putExtra("sbpReturn", sbpReturnValue);
			bc.putExtra("dbpReturn", dbpReturnValue);
			sendBroadcast(bc);
		}

		if (checkView != null)
		{
			checkView.setRunning(false);
		}

		// Whole seconds since the first pulse point. While startTime is still 0 this is the
		// full epoch time, so the condition below checks for 0 as well.
		long interval = ((new Date().getTime() - startTime) / 1000);
		Map params = new HashMap();
		params.put("checkTimes", interval);
		// A session shorter than 10 seconds sends only checkTimes-free nothing: the params are
		// built but no upload starts.
		if (interval >= 10 && startTime != 0)
		{
			params.put("allPulsePoints", pulsePointsBuffer.toString());
			params.put("allEcgPoints", ecgPointsBuffer.toString());
			params.put("checkDate", new Date());
			// The record's sbp, dbp, ptt and heartRate (the average heart rate) are the values
			// saveAndShowReport filled in.
			if ((CheckDataHolder.getInstance().getReport().getBpRecord()) != null)
			{
				params.put("sbp", CheckDataHolder.getInstance().getReport().getBpRecord().getSbp());
				params.put("dbp", CheckDataHolder.getInstance().getReport().getBpRecord().getDbp());
				params.put("ptt", CheckDataHolder.getInstance().getReport().getBpRecord().getPtt());
				params.put("heartRate", CheckDataHolder.getInstance().getReport().getBpRecord().getHeartRate());
				params.put("bpLevel", CheckDataHolder.getInstance().getReport().getBpRecord().getLevel());
				params.put("sbpLevel", CheckDataHolder.getInstance().getReport().getBpRecord().getSbpLevel());
				params.put("dbpLevel", CheckDataHolder.getInstance().getReport().getBpRecord().getDbpLevel());
			}
			params.put("remoteUserId", (CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId()));
			if (bpParams != null)
			{
				params.put("sbpParam", bpParams.getSbpParam());
				params.put("dbpParam", bpParams.getDbpParam());
				// When showNoInitState had to fall back to the 120/70 defaults, hasBpInput is
				// false and the inputs are sent as 0 rather than the defaults.
				params.put("sbpInput", hasBpInput ? bpParams.getSbp() : 0);
				params.put("dbpInput", hasBpInput ? bpParams.getDbp() : 0);
				params.put("pttInput", bpParams.getFirstPtt());
			}

			// Joins the heart-rate estimates, so [72, 75] becomes "72,75".
			String rr = "";
			if (heartRateValues != null)
			{
				for (Integer value : (List<Integer>) heartRateValues)
					rr += (rr.length() == 0 ? "" : ",") + value;
			}
			params.put("hrOutput", rr);
			params.put("recentHrValues", heartRateBuffer.toString());
			params.put("bpValues", bpValuesBuffer.toString());
			UserDataSync.addServerIp(this, params);

			// The end date is set only when saveAndShowReport saw at least three ECG segments, so
			// the counts are sent only for a finished ECG analysis.
			if (ecgRecord != null && ecgRecord.getEndDate() != null)
			{
				params.put("leakCount", ecgRecord.getLeakCount());
				params.put("stopCount", ecgRecord.getStopCount());
				params.put("irregularCount", ecgRecord.getIrregularCount());
				params.put("fastCount", ecgRecord.getFastCount());
				params.put("slowCount", ecgRecord.getSlowCount());
			}
			String url = getResources().getString(R.string.ph_debug_url) + "/mobiDataSync.action?method=saveBpEcgParams";
			// The upload runs on its own thread so that leaving the screen does not wait on the
			// network.
			Thread thread = new Thread(new DataSyncTask(this.getApplicationContext(), params, url));
			thread.start();

			fingerDetector.updateStatusList(this);
			// The params already hold String copies made by toString, so emptying the buffers here
			// does not change what is uploaded.
			ecgPointsBuffer.setLength(0);
			bpValuesBuffer.setLength(0);
			pulsePointsBuffer.setLength(0);
			heartRateBuffer.setLength(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_bp_trend, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.menu_bp_setting)
			btnBPSetting_onClick(null);
		// Returns false even after handling the settings item.
		return false;
	}

	public void btnBPSetting_onClick(View view)
	{
		Bundle data = new Bundle();
		// Passes this activity's class name to the settings screen under bpCheckClass.
		data.putString("bpCheckClass", this.getClass().getName());
		navigate(BPSettingActivity.class, data, false);
	}

	/**
	 * showMessage comes from the report button and rebuilds the record even after resultReady;
	 * forceShow comes from reaching 100%. Only these two open the report, while prepareExit's call
	 * just stores the record.
	 */
	private void saveAndShowReport(boolean showMessage, boolean forceShow)
	{
		if ((!resultReady) || showMessage)
		{
			resultReady = true;

			bpRecord = new Record();
			bpRecord.setUserId((long) (CheckDataHolder.getInstance().getReport().getUser().getId()));
			// A positive PTT from a calibrated reading wins; otherwise the tracker's trimmed mean
			// is used.
			if (hasBpInput && pttValue > 0)
				bpRecord.setPtt(pttValue);
			else
				bpRecord.setPtt(pttEstimator.getTrimmedMean());
			// Picks the middle snapshot, for example index 3 of 7. Both segment lists must be
			// non-empty here.
			bpRecord.setPulsePoints((String) heartRateSegments.get(heartRateSegments.size() / 2));
			bpRecord.setEcgPoints((String) ecgSegments.get(ecgSegments.size() / 2));
			// Without calibration input the record carries zero pressures and status 0.
			if (!hasBpInput)
			{
				bpRecord.setSbp(0);
				bpRecord.setDbp(0);
				bpRecord.setStatus(0);
			}
			else
			{
				bpRecord.setSbp(lastSbpValue);
				bpRecord.setDbp(lastDbpValue);
				Reading sbpRange = bpClassifier.findRangeByValue(bpRecord.getSbp(), 1);
				Reading dbpRange = bpClassifier.findRangeByValue(bpRecord.getDbp(), 2);
				// The level is the higher of the two confidences, but 0 if either is 0: sbp 2 and
				// dbp 3 give 3, while sbp 0 and dbp 3 give 0.
				int level = Math.max(sbpRange.getConfidence(), dbpRange.getConfidence());
				if (sbpRange.getConfidence() == 0 || dbpRange.getConfidence() == 0)
					level = 0;
				bpRecord.setSbpLevel(sbpRange.getConfidence());
				bpRecord.setDbpLevel(dbpRange.getConfidence());
				bpRecord.setLevel(level);
				bpRecord.setStatus(1);
			}
			float avg = 0;
			// Averages every heart-rate estimate, for example 70, 74 and 75 give 219/3 = 73. An
			// empty list gives 0/0 = NaN, and the int cast turns that into 0.
			for (Integer value : (List<Integer>) heartRateValues)
				avg += value;
			bpRecord.setHeartRate((int) (avg / heartRateValues.size()));
			bpRecord.setCheckDate(new Date());
			// With fewer than three ECG segments the EcgRecord keeps a null end date, which
			// prepareExit checks before sending the ECG counts.
			if (ecgSegments != null && ecgSegments.size() >= 3)
			{
				ecgRecord.setEndDate(new Date());
				ecgRecord.setWaveData((String) ecgSegments.get(ecgSegments.size() / 2));
			}
			// The holder's copies are what prepareExit uploads.
			CheckDataHolder.getInstance().getReport().setBpRecord(bpRecord);
			CheckDataHolder.getInstance().getReport().setEcgRecord(ecgRecord);
			showContent();

			boolean bpInitFlag = getIntent().getBooleanExtra("bpInitFlag", false);

			Bundle bundle = new Bundle();
			bundle.putBoolean("bpInitFlag", bpInitFlag);
			bundle.putLong("recordId", bpRecord.getId());
			bundle.putFloat("sbpReturn", sbpReturnValue);
			bundle.putFloat("dbpReturn", dbpReturnValue);

			// 只有用户点击或测量完成时才打开报告
			if(!showMessage && !forceShow){
				// Without showMessage or forceShow the record is only stored, and the tag is left
				// as it was.
				return;
			}
			
			// Set before opening the report so that prepareExit re-sends the SaveBP broadcast when
			// this screen is left.
			this.findViewById(R.id.vw_btn_show_bp_report).setTag("must_save_bp_record");
			// Calibration runs, marked by bpInitFlag, open BPReportActivity; trend runs open
			// BPTrendReportActivity.
			navigate(
					bpInitFlag ? BPReportActivity.class : BPTrendReportActivity.class,
					bundle,
					true);

		}
	}

	public void btnShowReport_onClick(View view)
	{
		// showMessage true rebuilds from the latest values even when a result was already saved.
		saveAndShowReport(true, false);
	}

	public void btnBeginCheck_onClick(View view)
	{
		((LinearLayout) findViewById(R.id.vw_trend_medical_history_remark)).setVisibility(View.GONE);
		// 记住不再显示检测帮助
		if (((CheckBox) (findViewById(R.id.chkHideCheckHelp))).isChecked())
		{
			// Persisting hideHelp makes onInit's loadHelpConf skip the medical-history remark the
			// next time this screen opens.
			HelpConf helpConf = new HelpConf();
			helpConf.setClassName(this.getClass().getName());
			helpConf.setUserId(CheckDataHolder.getInstance().getReport().getUser().getId());
			helpConf.setHideHelp(1);
			DatabaseHelper db = new DatabaseHelper(this);
			db.saveHelpConf(helpConf);
			db.close();
		}
		startMeasurement();
	}

	/**
	 * Starts a check: timer thread, view state, then RecordLoader and the sync task on their own
	 * threads.
	 */
	private void startMeasurement()
	{
		checkStartThread = new BpCheckTimerThread(this);
		checkStartThread.start();
		// The content is shown only while the packet channel is running; otherwise the remark is
		// just hidden.
		if (packetChannel == null || !packetChannel.getRunning())
		{
			hideMedicalHistoryRemark();
		}
		else
		{
			showContent();
		}
		resetState();

		// showNoInitState reads this task's record, so messages 23 and 24 must arrive only after
		// this assignment.
		bpCheckTask = new RecordLoader(this, handler, this.getIntent().getBooleanExtra("bpInitFlag", false),
				this.getIntent().getIntExtra("correctType", 1));
		new Thread(bpCheckTask).start();
		new Thread(new SyncCheckTask(this, (byte) 0)).start();
		
		 ((LinearLayout) findViewById(R.id.vw_trend_medical_history_remark)).setVisibility(View.GONE);
	}

	public void btnNoBPDataHelp_onClick(View view)
	{
		// The tip appears only outside calibration mode.
		if (!this.getIntent().getBooleanExtra("bpInitFlag", false))
		{
			showTipRes(R.string.msg_bp_please_continue_init);
		}
	}

	public void btnNo_onClick(View view)
	{
		showMessageRes(R.string.msg_bp_check_before_medical, 3, new BpTrendActionListener(this));
	}

	@Override
	protected final void showPressure(float maxAmp, float minAmp)
	{
		// Appends "max,min;" per call, for example 1.5 and 0.8 give "1.5,0.8;"; the buffer is
		// uploaded as recentHrValues.
		heartRateBuffer.append(maxAmp).append(",").append(minAmp).append(";");
	}

	@Override
	protected final void showPressureAndPulse(float sbp, float dbp, float ptt)
	{
		// Uncalibrated readings are shown only when ptt is not positive, and any zero pressure is
		// ignored.
		if (!resultReady && (hasBpInput || !(ptt > 0)) && sbp != 0 && dbp != 0)
		{
			TextView sbpText = (TextView) findViewById(R.id.txtSbp);
			TextView dbpText = (TextView) findViewById(R.id.txtDbp);

			Reading sbpRange = bpClassifier.findRangeByValue(sbp, 1);
			if (sbpRange != null)
				sbpText.setTextColor(Color.parseColor(sbpRange.getLabel()));
			Reading dbpRange = bpClassifier.findRangeByValue(dbp, 2);
			if (dbpRange != null)
				dbpText.setTextColor(Color.parseColor(dbpRange.getLabel()));
			// 还未显示过数值时为首次结果
			boolean firstTime = false;
			// The field starts with non-numeric tip text, so a failed parse means no number has
			// been shown yet. A low or high label also keeps the next in-range value counted as
			// first.
			try
			{
				Integer.parseInt(sbpText.getText().toString());
			}
			catch (Exception e)
			{
				firstTime = true;
			}
			sbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
			dbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
			// notError is set when either value falls outside 80–250 for sbp or 50–130 for dbp;
			// for example, sbp 75 shows the low label at 24sp.
			boolean notError = false;
			if (sbp < 80)
			{
				sbpText.setText(getResources().getString(R.string.lbl_body_temp_low));
				sbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				notError = true;
			}
			else if (sbp > 250)
			{
				sbpText.setText(getResources().getString(R.string.lbl_body_temp_high));
				sbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				notError = true;
			}
			else
			{
				sbpText.setText(ChartUtils.floatToString((float) Math.round(sbp)));
			}

			if (dbp < 50)
			{
				dbpText.setText(getResources().getString(R.string.lbl_body_temp_low));
				dbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				notError = true;
			}
			else if (dbp > 130)
			{
				dbpText.setText(getResources().getString(R.string.lbl_body_temp_high));
				dbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				notError = true;
			}
			else
			{
				dbpText.setText(ChartUtils.floatToString((float) Math.round(dbp)));
			}

			boolean executeTime;

			// Out-of-range readings only play the error sound, so they never reach the PTT fields
			// or bpValuesBuffer.
			if (notError)
			{
				Intent broadcastIntent = new Intent(getPackageName() + ".AddMusicQueue");
				broadcastIntent.putExtra("resId", R.raw.error);
				sendBroadcast(broadcastIntent);
			}
			else
			{
				ImageView sbpImage = (ImageView) findViewById(R.id.imgSbp);
				// Confidence 1 or 2 shows the laugh icon; any other value shows cry.
				sbpImage.setImageResource(sbpRange.getConfidence() == 1 || sbpRange.getConfidence() == 2 ? R.drawable.laugh
						: R.drawable.cry);
				sbpImage.postInvalidate();
				ImageView dbpImage = (ImageView) findViewById(R.id.imgDbp);
				dbpImage.setImageResource(dbpRange.getConfidence() == 1 || dbpRange.getConfidence() == 2 ? R.drawable.laugh
						: R.drawable.cry);
				sbpImage.postInvalidate();

				// The first displayed in-range value with a positive ptt reveals the report
				// button, tags it for prepareExit and starts the progress thread.
				executeTime = firstTime && ptt > 0;

				if (executeTime)
				{
					Intent broadcastIntent = new Intent(getPackageName() + ".AddMusicQueue");
					broadcastIntent.putExtra("resId", R.raw.newinfo);
					sendBroadcast(broadcastIntent);
					View btnShowBpReport = findViewById(R.id.vw_btn_show_bp_report);
					btnShowBpReport.setVisibility(View.VISIBLE);
					btnShowBpReport.setTag("must_save_bp_record");

					BpCheckProgressThread progressThread = new BpCheckProgressThread(this);
					progressThread.activate();
					progressThread.start();
					// 重置手指移开状态
					fingerDetector.setErrorFlag(false);
				}
				if (ptt > 0)
				{
					pttValue = ptt;
					lastSbpValue = sbp;
					lastDbpValue = dbp;
				}

				// 保存血压值
				bpValuesBuffer.append(sbp).append(",").append(dbp).append(";");
			}
		}
	}

	@Override
	protected final void showProgress(float ptt, int peakCount)
	{
		// addSample reports whether the sample was appended; false means the tracker rearranged
		// its peaks.
		boolean appended = pttEstimator.addSample(ptt);
		// Progress is the peak count out of 22.
		testProgressBar.setProgress(0, pttEstimator.getPeaks().size(), 22);
		((TextView) findViewById(R.id.txtBPProgress)).setText(Html.fromHtml(getResources()
				.getString(R.string.txt_bp_test_prog)
				.replace("${PERCENT}", ChartUtils.floatToString((float) Math.round(testProgressBar.getProgress())) + "%")));
		if (ptt > 0)
		{
			PTTView pttView = (PTTView) findViewById(R.id.vw_ptt_view);
			pttView.beginUpdate();
			if (appended)
			{
				// The view's own addSample decides whether a redraw is needed.
				if (pttView.addSample(ptt))
					pttView.postInvalidate();
			}
			else
			{
				// 数据被重新整理过，整体刷新曲线
				pttView.setSamples(pttEstimator.getPeaks());
				pttView.postInvalidate();
			}
			// A positive PTT means the finger is back, so any open tip dialog is closed.
			if (currentDialog != null && active)
				currentDialog.dismiss();
		}
	}

	@Override
	protected final void onRawValue(int value)
	{
		// Once progress is full, new samples are ignored so the stored data stays fixed.
		if (testProgressBar.getProgress() >= 100.0f)
			return;
		if (pulsePointsBuffer.length() > 0)
			pulsePointsBuffer.append(",");
		pulsePointsBuffer.append(value);

		// Only even counts pass through the filter, so the 312-value window spans 624 raw samples.
		if (sampleCounter % 2 == 0)
		{
			int filterValue = signalFilter.fir(value);
			filterValue = signalFilter.ma(filterValue);

			if (heartRateHistory == null)
				heartRateHistory = new ArrayList();
			heartRateHistory.add(filterValue);
			if (heartRateHistory.size() > 312)
			{
				heartRateHistory.remove(0);
			}
		}
		sampleCounter++;
		// Wrapping at 65536, an even number, keeps the counter bounded without breaking the
		// alternation.
		if (sampleCounter == 65536)
			sampleCounter = 0;

		// The first pulse point marks the session start that prepareExit and onIdleTimeout measure
		// from.
		if (startTime == 0)
		{
			startTime = new Date().getTime();

			// Audio state 1 is stopped first so that the testing prompt plays next.
			if (audioState == 1)
				stopMusic();

			queue("audios/hr_testing");
			// The extra prompt plays when there are no params yet or sbpParam is 0.
			if (bpParams == null || bpParams.getSbpParam() == 0)
				queue("audios/bp_test_no_init");
		}
	}

	@Override
	protected final void drawFilteredWave(List pulseValues)
	{
		if (testProgressBar.getProgress() >= 100.0f)
			return;
		if (pulseFilterResult != null)
			pulseFilterResult.clear();
		// Replaced on each batch, so processSamples always sees the latest pulse analysis. It stays
		// null until the first pulse batch arrives.
		pulseFilterResult = waveView.analyze(pulseValues).getSynced();

		StringBuffer pulseBuffer = new StringBuffer();
		// Joins the current window into one snapshot per pulse batch; heartRateHistory must
		// already exist, which onRawValue ensures on the first raw value.
		for (int i = 0; i < heartRateHistory.size(); i++)
		{
			if (i > 0)
				pulseBuffer.append(",");
			pulseBuffer.append(heartRateHistory.get(i));
		}
		heartRateSegments.add(pulseBuffer.toString());
	}

	@Override
	protected final void onSecondValues(List ecgValues)
	{
		if (testProgressBar.getProgress() >= 100.0f)
			return;

		ResultLists ecgFilterResultLists = waveView.findWaveform(ecgValues);
		if (ecgFilterResultLists == null)
		{
			// An unrecognised waveform counts as an idle tick instead of being processed.
			super.tickIdle();
			return;
		}
		if (ecgFilterResult != null)
			ecgFilterResult.clear();
		ecgFilterResult = ecgFilterResultLists.getRecords();
		super.processSamples(bpParams, pulseFilterResult, ecgFilterResult);
		// ECG segments are kept only while the base-class estimates are within 8 of each other,
		// and analysed only within 5 once there are more than two segments; a difference of 6
		// stores a segment without analysis.
		if (Math.abs(systolicEstimate - diastolicEstimate) <= 8f)
		{
			StringBuffer lastEcgBuffer = new StringBuffer();
			for (Integer value : (List<Integer>) ecgValues)
			{
				if (lastEcgBuffer.length() > 0)
					lastEcgBuffer.append(",");
				lastEcgBuffer.append(value.toString());
			}
			ecgSegments.add(lastEcgBuffer.toString());

			if (ecgSegments.size() > 2)
			{
				List ecgResultsList = ecgFilterResult;
				if (ecgRecord != null && !(Math.abs(systolicEstimate - diastolicEstimate) > 5f))
				{
					EcgRemarkBuilder.analyze(waveView, ecgResultsList, ecgRecord);
				}
			}
		}

		// Checked again after processing; reaching 100% here forces the report open.
		if (testProgressBar.getProgress() >= 100.0f)
		{
			saveAndShowReport(false, true);
		}
	}

	@Override
	protected final void onSecondValue(int value)
	{
		if (testProgressBar.getProgress() >= 100.0f)
			return;
		// Each ECG sample is both plotted and buffered for upload.
		ecgWaveView.submitSample(value);

		if (ecgPointsBuffer.length() > 0)
			ecgPointsBuffer.append(",");
		ecgPointsBuffer.append(value);
	}

	@Override
	protected final String getHelpText()
	{
		return getResources().getString(R.string.bp_trend_check_tip);
	}

	@Override
	protected final CheckStatus getCheckStatus()
	{
		CheckStatus status = new CheckStatus();
		status.setLabel("bp");
		// No record gives a bare "bp" status. Level 1 marks it printed only, level 2 printed and
		// skipped, and any other level printed and done.
		if (bpRecord != null)
		{
			status.markPrinted();
			if (bpRecord.getLevel() != 1)
			{
				if (bpRecord.getLevel() == 2)
					status.markSkipped();
				else
					status.markDone();
			}
		}
		return status;
	}

	@Override
	protected final void onMeanEstimate(int hr)
	{
		if (heartRateValues == null)
			heartRateValues = new ArrayList();
		heartRateValues.add(hr);
		// Displays the running mean of all estimates.
		float avg = 0;
		for (Integer value : (List<Integer>) heartRateValues)
			avg += value;
		avg = (float) (avg / heartRateValues.size());
		TextView hrText = (TextView) findViewById(R.id.txtHeartRate);
		hrText.setText("" + Math.round(avg));

		// Rules and results are loaded lazily on the first estimate.
		if (CheckDataHolder.getInstance().getRules() == null)
			CheckRulesLoader.loadRules(this);
		if (CheckDataHolder.getInstance().getResults() == null)
			CheckRulesLoader.loadResults(this);
		CheckRecord report = CheckDataHolder.getInstance().getReport();
		// Age counts the birth year as 1, so someone born in the previous calendar year is 2.
		int age = Calendar.getInstance().get(Calendar.YEAR) - report.getUser().getYearOfBirth() + 1;
		referenceRanges = CheckRulesLoader.findRulesFor("heartRate", age, report.getUser().getSex());

		CheckData result = CheckRulesLoader.findRule(Math.round(avg), referenceRanges);
		ImageView hrImage = (ImageView) findViewById(R.id.imgHeartRate);
		// Precision 0 marks a normal rate.
		if (result.getPrecision() == 0)
		{
			hrImage.setImageResource(R.drawable.laugh);
			hrText.setTextColor(getResources().getColor(R.color.health_chart_num));
		}
		else
		{
			hrImage.setImageResource(R.drawable.cry);
			hrText.setTextColor(getResources().getColor(R.color.health_chart_err_num));
		}
	}

	@Override
	protected final int getLayoutId()
	{
		return R.layout.bp_trend;
	}

	@Override
	protected final void onInit()
	{
		addMedicalHistoryRemark();
		taskRunner = new NetworkPrompt();
		bpClassifier = new BpRangeConfig(this);
		ecgWaveView = (WeveFormView) findViewById(R.id.chartECG);
		signalFilter.fir_flush();
		ecgWaveView.setWaveOffset(70);
		testProgressBar = (ProgressBar) findViewById(R.id.prog_bp_test);
		heartRateSegments = new ArrayList();
		ecgSegments = new ArrayList();
		ecgRecord = new EcgRecord();
		ecgRecord.setStartDate(new Date());
		// An age of 0 in the holder selects the local user id; otherwise the remote id is used.
		if (CheckDataHolder.getInstance().getAge() == 0)
			ecgRecord.setUserId((long) (CheckDataHolder.getInstance().getReport().getUser().getId()));
		else
			ecgRecord.setUserId(CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());

		ecgPointsBuffer = new StringBuffer();
		pulsePointsBuffer = new StringBuffer();
		heartRateBuffer = new StringBuffer();
		bpValuesBuffer = new StringBuffer();

		sendBroadcast(new Intent(getPackageName() + ".DoCache"));
		sendBroadcast(new Intent(getPackageName() + ".DATA_SYNC_TASK"));

		resetState();

		// 在低分辨率下需要适配尺寸
		if (getResources().getDisplayMetrics().heightPixels <= 800)
		{
			LinearLayout viewMain = (LinearLayout) findViewById(R.id.vw_main);
			if (viewMain.getChildCount() == 1)
			{
				View headView = viewMain.getChildAt(0);
				viewMain.removeViewAt(0);
				ScrollView scroll = new ScrollView(this);
				LinearLayout validView = new LinearLayout(this);
				validView.addView(headView);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (80 * getResources()
						.getDisplayMetrics().density));
				ecgWaveView.setLayoutParams(lp);
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (100 * getResources().getDisplayMetrics().density));
				((PTTView) headView.findViewById(R.id.vw_ptt_view)).setLayoutParams(lp);
				scroll.addView(validView);
				viewMain.addView(scroll);
			}
		}

		// Created before startMeasurement can run, because the sampling callbacks use both.
		fingerDetector = new BpTestStatus();
		pttEstimator = new PeakTracker();
		// 有病史时先显示病史提示
		DatabaseHelper db = new DatabaseHelper(this);
		HelpConf helpConf = db.loadHelpConf(this.getClass().getName(), CheckDataHolder.getInstance().getReport().getUser().getId());
		db.close();
		// The remark is shown only for a positive medicalHistory extra that the user has not
		// hidden; otherwise measuring starts at once.
		if (this.getIntent().getIntExtra("medicalHistory", 0) > 0 && helpConf.getHideHelp() == 0)
		{
			findViewById(R.id.vw_trend_medical_history_remark).setVisibility(View.VISIBLE);
			findViewById(R.id.vw_main).setVisibility(View.GONE);
			findViewById(R.id.vw_loading).setVisibility(View.GONE);
		}
		else
		{
			startMeasurement();
		}
	}

	@Override
	protected final void onConnected()
	{
		// A new connection discards the previous run's state, peaks, progress and PTT curve.
		super.resetState();
		if (pttEstimator != null)
			pttEstimator.reset();
		super.onConnected();
		testProgressBar.setProgress(0, 0, 22);
		((PTTView) findViewById(R.id.vw_ptt_view)).setSamples(new ArrayList());
		BpCheckDelayThread delayThread = new BpCheckDelayThread(this);
		delayThread.start();

		// Clearing the tag stops prepareExit from re-saving a result from the discarded run.
		findViewById(R.id.vw_btn_show_bp_report).setTag(null);
		// The old poll thread is stopped before it is replaced, so only one plays the help audio.
		if (checkView != null)
			checkView.setRunning(false);
		checkView = new MonitorPollThread(this, "audios/bp_test_help");
		checkView.setRunning(true);
		checkView.start();
	}

	@Override
	protected final float getMaxDiff()
	{
		// Returns 1 in both branches of hasBpInput.
		return hasBpInput ? 1 : 1;
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Code 30 refreshes the progress text with ptt 0, which leaves the PTT chart untouched.
		if (msg.what == 30)
			showProgress(0,
					(int) (testProgressBar.getProgress() * 22));
		else if (msg.what == 23)
			showNoInitState();
		else if (msg.what == 24)
		{
			// Code 24 shows the retry button and a network toast, then still falls back through
			// showNoInitState.
			hideMedicalHistoryRemark();
			showStage("reset");
			findViewById(R.id.vw_bt_retry).setVisibility(View.VISIBLE);
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);

			showNoInitState();
		}
		else if (msg.what == 29)
		{
			showTipRes(R.string.bp_trend_net_not_connected);
		}
		else if (msg.what == 31)
		{
			Button btnShowBpReport = (Button) ((LinearLayout) findViewById(R.id.vw_btn_show_bp_report)).getChildAt(0);
			// Code 31 flashes the report button: an even flag shows light green, an odd one the
			// white state list.
			int flag = msg.getData().getInt("flag") % 2;
			if (flag == 0)
			{
				btnShowBpReport.setTextColor(Color.parseColor("#b0ffb0"));
			}
			else
			{
				ColorStateList csl = getResources().getColorStateList(R.color.button_text_white);
				btnShowBpReport.setTextColor(csl);
			}
		}
		return super.handleMessage(msg);
	}

	private void showNoInitState()
	{
		bpParams = bpCheckTask.getRecord();
		// Missing params or a zero pressure fall back to 120/70 with hasBpInput false, and the
		// displays show the calibration tip instead of numbers.
		if (bpParams == null || bpParams.getSbp() == 0 || bpParams.getDbp() == 0)
		{
			bpParams = new Measurement();
			bpParams.setSbp(120);
			bpParams.setDbp(70);
			hasBpInput = false;
			TextView sbpText = (TextView) findViewById(R.id.txtSbp);
			TextView dbpText = (TextView) findViewById(R.id.txtDbp);
			if (!this.getIntent().getBooleanExtra("bpInitFlag", false))
			{
				sbpText.setText(R.string.tip_bp_no_init);
				dbpText.setText(R.string.tip_bp_no_init);
			}
			else
			{
				sbpText.setText(R.string.tip_bp_doing_init);
				dbpText.setText(R.string.tip_bp_doing_init);
			}
			sbpText.setTextColor(0xFFFFFFFF);
			dbpText.setTextColor(0xFFFFFFFF);
			sbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			dbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

			View sbpUnit = findViewById(R.id.txtSbpUnit);
			View dbpUnit = findViewById(R.id.txtDbpUnit);

			View sbpInfo = findViewById(R.id.btnSbpInfo);
			View dbpInfo = findViewById(R.id.btnDbpInfo);

			sbpUnit.setVisibility(View.GONE);
			dbpUnit.setVisibility(View.GONE);
			sbpInfo.setVisibility(View.VISIBLE);
			dbpInfo.setVisibility(View.VISIBLE);
		}
		else
			hasBpInput = true;

		// Searching starts with either calibrated or default params.
		startSearch();
	}

	public void txtSbpDbp_onClick(View view)
	{
		// Tapping the values gives help only when no calibration input exists.
		if (!hasBpInput)
		{
			btnNoBPDataHelp_onClick(null);
		}
	}

	@Override
	public void onResult(int taskId)
	{
		// Task 8 re-prepares the check and starts the next task that runTask queued.
		if (taskId == 8)
		{
			resetState();

			Runnable task = taskRunner.takeNextTask();
			new Thread(task).start();
		}
	}

	@Override
	public void runTask(Runnable r)
	{
		// The runnable is queued until the network is ready; onResult for task 8 starts the next
		// one.
		taskRunner.runWhenNetworkReady(r);
	}

	@Override
	protected final void onFingerOut()
	{
		// Prompts only while no result is shown and no error was already flagged.
		if ((findViewById(R.id.vw_btn_show_bp_report)).getVisibility() == View.GONE)
		{
			if (fingerDetector.getErrorFlag())
				return;
			showTipRes(R.string.msg_bp_finger_in_alert);
			stopMusic();
			queue("audios/finger_out");
		}
	}

	@Override
	protected final void onFingerIn()
	{
		// The finger-out tip is closed once the finger returns.
		if (currentDialog != null && active)
			currentDialog.dismiss();
	}

	@Override
	protected final void onIdleTimeout()
	{
		boolean wasError;
		wasError = fingerDetector.getErrorFlag();
		// Only the transition into the error state logs, so repeated timeouts send one log until
		// showPressureAndPulse clears the flag.
		fingerDetector.setErrorFlag(true);
		int count = fingerDetector.updateStatusList(this);
		if (!wasError)
		{
			Map params = new HashMap();
			params.put("remoteUserId", (CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId()));
			params.put("checkDate", new Date());
			params.put("errorCount", count);
			// Despite the key "seconds", the value is elapsed milliseconds since the first pulse
			// point.
			params.put("seconds", new Date().getTime() - startTime);
			params.put("pulseWaves", pulsePointsBuffer.toString());
			params.put("ecgWaves", ecgPointsBuffer.toString());
			Thread thread = new Thread(new DataSyncTask2(this, "saveBpTestErrorLog", params, handler));
			thread.start();
		}
	}
}
