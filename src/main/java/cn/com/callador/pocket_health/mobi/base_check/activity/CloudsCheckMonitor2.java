/*
 * Runs the combined blood-pressure and ECG monitoring screen by overriding BPCheckActivity hooks.
 * Raw pulse samples, ECG samples, per-second ECG batches, heart-rate estimates and pressure
 * results arrive through these hooks, which filter and draw the waves, append to text logs and
 * rolling segment lists, and update the SBP/DBP labels. A Record and an EcgRecord are filled in as
 * results come; completeTest averages the heart rates and swaps the grey report button for the
 * live one. onInit must run first because it creates the buffers, segment lists and range config
 * and starts the RecordLoader thread, whose record handleMessage reads as bpMeasurement.
 * prepareExit stores the records in the shared CheckDataHolder report and queues a sync; when at
 * least ten seconds of data were collected it also posts all logs on a background thread.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckStatus;
import cn.com.callador.pocket_health.mobi.base_check.protocol.UserDataSync;
import cn.com.callador.pocket_health.mobi.bp.activity.BPCheckActivity;
import cn.com.callador.pocket_health.mobi.bp.calc.BpRangeConfig;
import cn.com.callador.pocket_health.mobi.bp.calc.ResultLists;
import cn.com.callador.pocket_health.mobi.bp.calc.BpTestStatus;
import cn.com.callador.pocket_health.mobi.bp.model.Measurement;
import cn.com.callador.pocket_health.mobi.bp.model.Reading;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.bp.service.RecordLoader;
import cn.com.callador.pocket_health.mobi.bp.widget.WeveFormView;
import cn.com.callador.pocket_health.mobi.ecg.report.EcgRemarkBuilder;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.signal.jni.SignalFilter;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi.widget.ProgressBar;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 血压测试监控界面
 * 
 */
public class CloudsCheckMonitor2 extends BPCheckActivity implements
		TaskCallback {
	/**
	 * Sliding window of the most recent filtered pulse values, at most 312, taken from every
	 * second raw sample; drawFilteredWave joins it into one segment.
	 */
	private List recentPulseValues;
	/**
	 * Progress bar drawn on a 0..PROGRESS_MAX scale, while getProgress is compared with 100 as a
	 * percentage.
	 */
	private ProgressBar prog2;
	/**
	 * Looks up the Reading for a value; here 1 is passed with systolic and 2 with diastolic
	 * values, the label is parsed as a colour and the confidence grades the result.
	 */
	private BpRangeConfig cfg;
	// 记录对象
	private Record bpRecord;
	// 心电记录对象
	private EcgRecord ecgRecord;
	// 心率值
	private List hrValues;
	// 收缩压、舒张压文本框
	private TextView sbpText, dbpText;
	// 后台服务
	private RecordLoader bpService;
	// 滤波算法
	private SignalFilter pulseFilter = new SignalFilter();
	// 收缩压调试对象
	private Measurement bpMeasurement;
	/**
	 * Synced list from waveView.analyze, replaced on each filtered wave and handed to
	 * processSamples.
	 */
	private List pulseValues;
	/**
	 * Records found in the latest one-second batch by findWaveform.
	 */
	private List bpSamples;
	/**
	 * 脉搏波段落缓存
	 */
	private List pulseSegments;
	/**
	 * Comma-joined one-second ECG batches, kept only while the systolic and diastolic estimates
	 * are within 8 of each other; the middle entry becomes the saved wave data.
	 */
	private List ecgSegments;
	/**
	 * 心电波形
	 */
	private WeveFormView ecgWaveView;
	/**
	 * 脉搏波形
	 */
	private WeveFormView pulseWaveView;
	/**
	 * Holds pending network tasks; onResult(8) runs the next one on a new thread.
	 */
	private NetworkPrompt networkPrompter;
	/**
	 * Tracks test errors; its error flag is set by onIdleTimeout, cleared when a measurement
	 * finishes, and suppresses finger-out prompts.
	 */
	private BpTestStatus testErrorTracker;
	// 脉搏波高精度数据
	private StringBuffer rawBuffer;
	// 历史曲线数据
	private StringBuffer recentHrBuffer;
	// 心电数据
	private StringBuffer ecgBuffer;
	// 血压值
	private StringBuffer bpValuesBuffer;
	/**
	 * 是否已经播放测试完成声音
	 */
	private boolean finishedAudioPlayed;

	/**
	 * Decimates raw samples by two for filtering and drawing; wraps to 0 at 65536 so it never
	 * overflows.
	 */
	private int sampleCounter = 0;

	/**
	 * Resets base state and progress before the base connect logic, then stops any earlier poll
	 * thread before starting a new one so only one plays the help audio.
	 */
	@Override
	protected final void onConnected() {
		super.resetState();
		prog2.setProgress(0, 0, PROGRESS_MAX);
		super.onConnected();
		DelayedMessageThread delayThread = new DelayedMessageThread(this, (byte) 0);
		delayThread.start();
		if (checkView != null)
			checkView.setRunning(false);
		checkView = new MonitorPollThread(this, "audios/bp_test_help");
		checkView.setRunning(true);
		checkView.start();
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.clouds_check_monitor2;
	}

	/**
	 * Collects every heart-rate estimate in arrival order; completeTest averages them and
	 * prepareExit sends them as a comma list.
	 */
	@Override
	protected final void onMeanEstimate(int hr) {
		if (hrValues == null) {
			hrValues = new ArrayList();
		}
		hrValues.add(hr);
	}

	/**
	 * Logs each interim pair as "sbp,dbp;", e.g. 118.0,76.0; for the server upload.
	 */
	@Override
	protected final void showPressure(float sbpValue, float dbpValue) {
		recentHrBuffer.append(sbpValue).append(",").append(dbpValue)
				.append(";");
	}

	@Override
	protected final void showPressureAndPulse(float sbpValue, float dbpValue,
			float hrValue) {
		// Colours each label from its range before the text changes; a null range leaves the
		// colour as it was.
		Reading sbpRange = cfg.findRangeByValue(sbpValue, 1);
		if (sbpRange != null) {
			sbpText.setTextColor(Color.parseColor(sbpRange.getLabel()));
		}
		Reading dbpRange = cfg.findRangeByValue(dbpValue, 2);
		if (dbpRange != null) {
			dbpText.setTextColor(Color.parseColor(dbpRange.getLabel()));
		}
		// 测量已经完成
		boolean measureFinished = false;
		// The label holds an integer only after an accepted result was shown, so the first
		// accepted result (label still holding waiting or low/high text) counts as finished.
		try {
			Integer.parseInt(sbpText.getText().toString());
		} catch (Exception ignored) {
			measureFinished = true;
		}
		sbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
		dbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
		// Systolic must be within 80..250 and diastolic within 50..130; e.g. systolic 75 shows the
		// low label at 24sp, plays the error sound and skips saving.
		boolean notWave = false;
		if (sbpValue < 80) {
			sbpText.setText(getResources().getString(R.string.lbl_body_temp_low));
			sbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			notWave = true;
		} else if (sbpValue > 250) {
			sbpText.setText(getResources().getString(R.string.lbl_body_temp_high));
			sbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			notWave = true;
		} else {
			sbpText.setText(ChartUtils.floatToString(Math.round(sbpValue)));
		}
		if (dbpValue < 50) {
			dbpText.setText(getResources().getString(R.string.lbl_body_temp_low));
			dbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			notWave = true;
		} else if (dbpValue > 130) {
			dbpText.setText(getResources().getString(R.string.lbl_body_temp_high));
			dbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			notWave = true;
		} else {
			dbpText.setText(ChartUtils.floatToString(Math.round(dbpValue)));
		}
		if (notWave) {
			Intent it = new Intent(getPackageName() + ".AddMusicQueue");
			it.putExtra("resId", R.raw.error);
			sendBroadcast(it);
		} else {
			// 图片
			ImageView sbpImg = (ImageView) findViewById(R.id.imgSbp);
			// Confidence 1 or 2 shows the laugh image; any other value, or no range, shows the cry image.
			sbpImg.setImageResource((sbpRange != null && (sbpRange.getConfidence() == 1 || sbpRange
					.getConfidence() == 2)) ? R.drawable.laugh : R.drawable.cry);
			sbpImg.postInvalidate();
			ImageView dbpImg = (ImageView) findViewById(R.id.imgDbp);
			dbpImg.setImageResource((dbpRange != null && (dbpRange.getConfidence() == 1 || dbpRange
					.getConfidence() == 2)) ? R.drawable.laugh : R.drawable.cry);
			sbpImg.postInvalidate();
			// 生成记录
			if (bpRecord == null) {
				bpRecord = new Record();
				bpRecord.setUserId(CheckDataHolder
						.getInstance().getReport().getUser().getId());
				bpRecord.setPtt(hrValue);
			}
			// Stores the middle buffered segment, e.g. index 3 of 7 entries.
			bpRecord.setPulsePoints((String) pulseSegments
					.get(pulseSegments.size() / 2));
			bpRecord.setEcgPoints((String) ecgSegments
					.get(ecgSegments.size() / 2));
			bpRecord.setSbp(sbpValue);
			bpRecord.setDbp(dbpValue);
			bpRecord.setCheckDate(new Date());
			// Completes when the bar is full or this is the first accepted result.
			if (prog2.getProgress() >= 100 || measureFinished) {
				completeTest();
			}
			if (measureFinished) {
				// 播放测试完成声音
				Intent it = new Intent(getPackageName() + ".AddMusicQueue");
				it.putExtra("resId", R.raw.newinfo);
				sendBroadcast(it);
				// A fresh result clears any earlier idle-timeout error so finger-out prompts work
				// again.
				testErrorTracker.setErrorFlag(false);
			}
			// Only accepted pairs go to this log, in the same "sbp,dbp;" form.
			bpValuesBuffer.append(sbpValue).append(",").append(dbpValue)
					.append(";");
		}
	}

	/**
	 * Averages all heart-rate estimates and truncates, e.g. 70, 72, 75 give 217/3 = 72.33 and
	 * store 72; then enables the report button and marks the record status 1.
	 */
	private void completeTest() {
		float sumHR = 0;
		for (Iterator it = hrValues.iterator(); it.hasNext();) {
			Integer hr = (Integer) it.next();
			sumHR += hr;
		}
		// 取所有平均值作为平均心率
		bpRecord.setHeartRate((int) (sumHR / hrValues
				.size()));
		Button btn2 = (Button) findViewById(R.id.btnViewReport);
		Button btn2Gray = (Button) findViewById(R.id.btnViewReportGray);
		btn2.setVisibility(View.VISIBLE);
		btn2Gray.setVisibility(View.GONE);
		bpRecord.setStatus(1);
	}

	/**
	 * Step 8 runs the next pending network task on its own thread; any other step restarts the
	 * device search.
	 */
	@Override
	public final void onResult(int newStep) {
		if (newStep == 8) {
			Thread t = new Thread(networkPrompter.takeNextTask());
			t.start();
		} else {
			this.startSearch();
		}
	}

	/**
	 * Ignores postAction and behaves exactly like onResult(8).
	 */
	@Override
	public final void runTask(Runnable postAction) {
		onResult(8);
	}

	/**
	 * Replaces pulseValues with the synced analysis result, then snapshots the current filtered
	 * window as one comma-joined string; with no samples yet an empty string is added.
	 */
	@Override
	protected final void drawFilteredWave(List result) {
		if (pulseValues != null) {
			pulseValues.clear();
		}
		pulseValues = waveView.analyze(result).getSynced();
		StringBuffer segList = new StringBuffer();
		for (int i = 0; recentPulseValues != null && i < recentPulseValues.size(); i++) {
			if (i > 0) {
				segList.append(",");
			}
			segList.append(recentPulseValues.get(i));
		}
		pulseSegments.add(segList.toString());
	}

	/**
	 * Every raw sample is logged, but only even-counter samples go through the FIR filter and
	 * moving average and onto the pulse chart.
	 */
	@Override
	protected final void onRawValue(int pulse) {
		if (rawBuffer.length() > 0) {
			rawBuffer.append(",");
		}
		rawBuffer.append(pulse);
		if (sampleCounter % 2 == 0) {
			int fv = pulseFilter.fir(pulse);
			fv = pulseFilter.ma(fv);
			pulseWaveView.submitSample(fv);
			if (recentPulseValues == null) {
				recentPulseValues = new ArrayList();
			}
			recentPulseValues.add(fv);
			// Drops the oldest value so the window never exceeds 312 entries.
			if (recentPulseValues.size() > 312) {
				recentPulseValues.remove(0);
			}
		}
		sampleCounter++;
		if (sampleCounter == 65536) {
			sampleCounter = 0;
		}
		// 第一个数据到来时
		if (startTime == 0) {
			startTime = (new Date()).getTime();
			// startTime 0 means no sample has arrived; the first one records the time, stops help
			// audio if it is playing and queues the testing prompt.
			if (audioState == 1) {
				stopMusic();
			}
			queue("audios/hr_testing");
		}
	}

	/**
	 * Without a waveform in this second the idle tick runs and nothing else happens; otherwise the
	 * samples feed processSamples before the estimates below are compared.
	 */
	@Override
	protected final void onSecondValues(List secondValues) {
		ResultLists resultLists = waveView.findWaveform(secondValues);
		if (resultLists == null) {
			super.tickIdle();
			return;
		}
		if (bpSamples != null) {
			bpSamples.clear();
		}
		bpSamples = resultLists.getRecords();
		super.processSamples(bpMeasurement, pulseValues, bpSamples);
		// Keeps this batch only when the two estimates agree closely, e.g. a gap of 3.5 is kept
		// and 9 is not.
		if (Math.abs(systolicEstimate - diastolicEstimate) <= 8.0F) {
			StringBuffer ecg = new StringBuffer();
			for (Iterator it = secondValues.iterator(); it.hasNext();) {
				Integer value = (Integer) it.next();
				if (ecg.length() > 0) {
					ecg.append(",");
				}
				ecg.append(value.toString());
			}
			ecgSegments.add(ecg.toString());
		}
		// Report and ECG decisions wait until at least two ECG segments exist.
		if (ecgSegments.size() >= 2) {
			List sample = bpSamples;
			// ECG analysis needs a tighter gap of at most 5 and a true result from
			// EcgRemarkBuilder.analyze.
			if (ecgRecord != null
					&& Math.abs(systolicEstimate - diastolicEstimate) <= 5
					&& EcgRemarkBuilder.analyze(waveView, sample,
							ecgRecord)) {
				// 心电测试，计算结果
				TextView txt2 = (TextView) findViewById(R.id.txtECGReport);
				ImageView img2 = (ImageView) findViewById(R.id.imgEcg);
				// All abnormal counts zero gives the good remark; any non-zero count shows the
				// built HTML remark.
				if (ecgRecord.getSlowCount() == 0
						&& ecgRecord.getFastCount() == 0
						&& ecgRecord.getIrregularCount() == 0
						&& ecgRecord.getLeakCount() == 0
						& ecgRecord.getStopCount() == 0) {
					// 心电结论
					img2.setImageResource(R.drawable.laugh);
					txt2.setText(getResources().getString(
							R.string.lbl_ecg_good_remark));
				} else {
					// 设置表情
					img2.setImageResource(R.drawable.cry);
					String html = EcgRemarkBuilder
							.buildRemark(this, ecgRecord, 1, true);
					txt2.setText(Html.fromHtml(html));
				}
			}
			// With calibration values the report button opens only after an idle-timeout error;
			// without them, more than 20 kept segments is enough and the finish audio plays once.
			if (bpMeasurement != null && bpMeasurement.getSbp() != 0
					&& bpMeasurement.getDbp() != 0) {
				if (testErrorTracker.getErrorFlag()) {
					Button btn2 = (Button) findViewById(R.id.btnViewReport);
					Button btn2Gray = (Button) findViewById(R.id.btnViewReportGray);
					btn2.setVisibility(View.VISIBLE);
					btn2Gray.setVisibility(View.GONE);
				}
			} else if (ecgSegments.size() > 20) {
				Button btn2 = (Button) findViewById(R.id.btnViewReport);
				Button btn2Gray = (Button) findViewById(R.id.btnViewReportGray);
				btn2.setVisibility(View.VISIBLE);
				btn2Gray.setVisibility(View.GONE);
				if (!finishedAudioPlayed) {
					queue("audios/hr_test_finished");
					finishedAudioPlayed = true;
				}
			}
		}
	}

	/**
	 * Pressed while results are not ready; only shows a waiting toast.
	 */
	public void btnViewReportGray_onClick(View v) {
		ToastUtil.showToastRes(this, R.string.msg_view_report_waiting_for_data);
	}

	/**
	 * Detaches the packet handler so no more packets reach this screen, then opens the report for
	 * the same user_id.
	 */
	public void btnViewReport_onClick(View view) {
		packetChannel.setHandler((Handler) null);
		Bundle bd = new Bundle();
		bd.putInt("user_id", getIntent().getExtras().getInt("user_id"));
		navigate(CloudsCheckReport.class, bd, false);
	}

	/**
	 * Logs every ECG sample and draws it without filtering.
	 */
	@Override
	protected final void onSecondValue(int value) {
		if (ecgBuffer.length() > 0) {
			ecgBuffer.append(",");
		}
		ecgBuffer.append(value);
		ecgWaveView.submitSample(value);
	}

	/**
	 * Records are saved to the report only when the live report button is visible, i.e. a result
	 * was completed.
	 */
	@Override
	protected final void prepareExit() {
		super.prepareExit();
		Button v = (Button) findViewById(R.id.btnViewReport);
		if (v.getVisibility() == View.VISIBLE) {
			if (bpRecord != null && bpRecord.getSbp() > 0
					&& bpRecord.getDbp() > 0) {
				// 保存血压-脉搏 到数据库
				Reading sbpRange = cfg.findRangeByValue(bpRecord
						.getSbp(), 1);
				Reading dbpRange = cfg.findRangeByValue(bpRecord
						.getDbp(), 2);
				// Overall level is the higher confidence, but 0 if either is 0; e.g. 1 and 2 give
				// 2, 0 and 2 give 0.
				int maxConfidence = Math.max(sbpRange.getConfidence(),
						dbpRange.getConfidence());
				if (sbpRange.getConfidence() == 0
						|| dbpRange.getConfidence() == 0) {
					maxConfidence = 0;
				}
				bpRecord.setSbpLevel(sbpRange.getConfidence());
				bpRecord.setDbpLevel(dbpRange.getConfidence());
				bpRecord.setLevel(maxConfidence);
				CheckDataHolder.getInstance().getReport()
						.setBpRecord(bpRecord);
			}
			// ECG is saved only with at least three segments, using the middle one as wave data.
			if (ecgSegments != null && ecgSegments.size() >= 3) {
				ecgRecord.setEndDate(new Date());
				ecgRecord.setWaveData((String) ecgSegments
						.get(ecgSegments.size() / 2));
				CheckDataHolder.getInstance().getReport()
						.setEcgRecord(ecgRecord);
			}
		}
		// Queues the sync task and lets the network check decide when it runs, prompting with the
		// save sound.
		DataSyncRunnable dc = new DataSyncRunnable(this, (byte) 0);
		networkPrompter.addPendingTask(dc);
		networkPrompter.checkNetwork(this, this,
				R.raw.net_conn_prompt_save);
		if (checkView != null) {
			checkView.setRunning(false);
		}
		if (bpMeasurement != null && bpMeasurement.getSbp() > 0
				&& bpMeasurement.getDbp() > 0) {
			testErrorTracker.updateStatusList(this);
		}
		Map map = new HashMap();
		// Elapsed seconds since the first sample; the startTime check below matters because with
		// no samples the difference is the full clock value and would pass the 10-second test.
		long seconds = ((new Date()).getTime() - startTime) / 1000;
		map.put("checkTimes", seconds);
		if (seconds
				>= 10 && startTime != 0) {
			map.put("allPulsePoints", rawBuffer.toString());
			map.put("allEcgPoints", ecgBuffer.toString());
			map.put("checkDate", new Date());
			if (CheckDataHolder.getInstance().getReport().getBpRecord() != null) {
				map.put("sbp", CheckDataHolder.getInstance().getReport()
						.getBpRecord().getSbp());
				map.put("dbp", CheckDataHolder.getInstance().getReport()
						.getBpRecord().getDbp());
				map.put("ptt", CheckDataHolder.getInstance().getReport()
						.getBpRecord().getPtt());
				map.put("heartRate", CheckDataHolder.getInstance()
						.getReport().getBpRecord().getHeartRate());
			}
			map.put("remoteUserId", CheckDataHolder.getInstance().getReport()
					.getUser().getRemoteUserId());
			if (bpMeasurement != null) {
				map.put("sbpParam", bpMeasurement.getSbpParam());
				map.put("dbpParam", bpMeasurement.getDbpParam());
				map.put("sbpInput", bpMeasurement.getSbp());
				map.put("dbpInput", bpMeasurement.getDbp());
				map.put("pttInput", bpMeasurement.getFirstPtt());
			}
			// Builds a comma list of heart rates, e.g. 70 and 72 give "70,72"; empty when none
			// arrived.
			String hrOutput = "";
			if (hrValues != null) {
				for (Iterator it = hrValues.iterator(); it.hasNext();) {
					Object value = it.next();
					StringBuffer newHrOutput = new StringBuffer(hrOutput);
					newHrOutput.append(hrOutput.length() == 0 ? "" : ",");
					newHrOutput.append(value);
					hrOutput = newHrOutput.toString();
				}
			}
			map.put("hrOutput", hrOutput);
			map.put("recentHrValues", recentHrBuffer.toString());
			map.put("bpValues", bpValuesBuffer.toString());
			// 从web_url中取出服务器地址
			String serverIp = getResources().getString(R.string.web_url);
			// Keeps the characters from index 7 up to the next '/' after it.
			serverIp = serverIp.substring(7, serverIp.indexOf('/', 7));
			map.put("serverIp", serverIp);
			String url2 = getResources().getString(R.string.ph_debug_url)
					+ "/mobiDataSync.action?method=saveBpEcgParams";
			// 启动1个后端线程发送
			new Thread(new DataSyncTask(getApplicationContext(), map, url2))
					.start();
			// Syncs both the report user and the guest user after the upload starts.
			UserDataSync.sync(getApplicationContext(), CheckDataHolder.getInstance()
					.getReport().getUser());
			UserDataSync.sync(getApplicationContext(), CheckDataHolder.getInstance()
					.getGuestUser());
			// 如果测试时间超过10秒,总是发送同步
		}
	}

	/**
	 * Builds the screen: two tabs with the second selected, waiting labels, wave views, and on
	 * screens under 800 pixels high the content moves into a scroll view with 80dp wave charts,
	 * e.g. 120 pixels at density 1.5.
	 */
	@Override
	protected final void onInit() {
		CommonTabPage tabBar = (CommonTabPage) findViewById(R.id.vw_clouds_check_tab_page);
		String[] tabNames = getResources().getStringArray(
				R.array.clouds_check_tabs);
		tabBar.setTabs(tabNames, new float[] { 0.48f, .48f }, null);
		tabBar.selectTab(1);
		tabBar.setListener(new CloudsMonitor2TabListener(this));
		networkPrompter = new NetworkPrompt();
		// 收缩压
		sbpText = (TextView) findViewById(R.id.txtSbp);
		dbpText = (TextView) findViewById(R.id.txtDbp);
		sbpText.setTextColor(getResources().getColor(R.color.gray_text));
		sbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		sbpText.setText(R.string.bp_waiting);
		dbpText.setTextColor(getResources().getColor(R.color.gray_text));
		dbpText.setText(R.string.bp_waiting);
		dbpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		// 设置所有波形控件
		ecgWaveView = (WeveFormView) findViewById(R.id.chartECG);
		pulseWaveView = (WeveFormView) findViewById(R.id.chartPulse);
		pulseWaveView.shrinkWindow();
		pulseWaveView.setWaveOffset(40);
		// Clears filter history so a new test does not start with old samples.
		pulseFilter.fir_flush();
		// 需要改变界面效果
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		if (screenHeight
				< 800) {
			LinearLayout rootLay = (LinearLayout) findViewById(R.id.vw_main);
			// Only a single-child root is rewrapped, so a repeated call does not nest scroll
			// views.
			if (rootLay.getChildCount() == 1) {
				View infoLay = rootLay.getChildAt(0);
				rootLay.removeViewAt(0);
				ScrollView scroller = new ScrollView(this);
				LinearLayout box = new LinearLayout(this);
				box.addView(infoLay);
				scroller.addView(box);
				// 设置波形图大小
				int waveHeight = (int) (80 * getResources()
						.getDisplayMetrics().density);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, waveHeight);
				ecgWaveView.setLayoutParams(lp);
				pulseWaveView.setLayoutParams(lp);
				rootLay.addView(scroller);
			}
		}
		// These lists must exist before any wave or pressure callback, which append to them
		// without null checks.
		pulseSegments = new ArrayList();
		ecgSegments = new ArrayList();
		// 调用进度
		prog2 = (ProgressBar) findViewById(R.id.prog_bp_test);
		cfg = new BpRangeConfig(this);
		ecgRecord = new EcgRecord();
		ecgRecord.setStartDate(new Date());
		ecgRecord.setUserId(CheckDataHolder
				.getInstance().getReport().getUser().getId());
		// 设置音量控制键控制为多媒体音量
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// 血压初始化
		bpService = new RecordLoader(this, handler, false, getIntent()
				.getIntExtra("correctType", 1));
		Thread t = new Thread(bpService);
		t.start();
		// 初始化日志对象
		ecgBuffer = new StringBuffer();
		rawBuffer = new StringBuffer();
		recentHrBuffer = new StringBuffer();
		bpValuesBuffer = new StringBuffer();
		testErrorTracker = new BpTestStatus();
	}

	@Override
	protected final float getMaxDiff() {
		return 1.0f;
	}

	/**
	 * Prompts only while the report button is GONE and no idle-timeout error is flagged.
	 */
	@Override
	protected final void onFingerOut() {
		// 测量完成时不弹出提示框
		if (this.findViewById(R.id.btnViewReport).getVisibility() == View.GONE) {
			if (!testErrorTracker.getErrorFlag()) {
				showTipRes(R.string.msg_bp_finger_in_alert);
				stopMusic();
				queue("audios/finger_out");
			}
		}
	}

	@Override
	protected final void onFingerIn() {
		if (currentDialog != null)
			currentDialog.dismiss();
	}

	/**
	 * BP values set paused and then a level mark; saved ECG wave data sets failed, then cancelled
	 * if any abnormal count is above zero.
	 */
	@Override
	protected final CheckStatus getCheckStatus() {
		CheckStatus cl = new CheckStatus();
		cl.setLabel("clouds_check");
		// 判断血压结果
		if (bpRecord != null && bpRecord.getSbp() > 0
				&& bpRecord.getDbp() > 0) {
			cl.markPaused();
			// Pulse level 1 only marks paused; 2 marks exported; any other value marks verified.
			if (bpRecord.getLevel() != 1) {
				if (bpRecord.getLevel() == 2) {
					cl.markExported();
				} else {
					cl.markVerified();
				}
			}
		}
		if (ecgRecord != null && ecgRecord.getWaveData() != null) {
			cl.markFailed();
			if (ecgRecord.getSlowCount() > 0
					|| ecgRecord.getFastCount() > 0
					|| ecgRecord.getIrregularCount() > 0
					|| ecgRecord.getLeakCount() > 0
					|| ecgRecord.getStopCount() > 0) {

				cl.markCancelled();
			}
		}
		return cl;
	}

	/**
	 * Acts only with calibration values; sets the error flag and sends the failure log only on the
	 * first timeout, while later timeouts just refresh the status list.
	 */
	@Override
	protected final void onIdleTimeout() {
		if (bpMeasurement != null && bpMeasurement.getSbp() != 0
				&& bpMeasurement.getDbp() != 0) {
			boolean finished = testErrorTracker.getErrorFlag();
			testErrorTracker.setErrorFlag(true);
			int newErrors = testErrorTracker.updateStatusList(this);
			if (!finished) {
				// 发送测试失败报告到服务器
				Map params = new HashMap();
				params.put("remoteUserId", CheckDataHolder.getInstance()
						.getReport().getUser().getRemoteUserId());
				params.put("checkDate", new Date());
				params.put("errorCount", newErrors);
				// Elapsed time in milliseconds since the first sample.
				params.put("seconds",
						(new Date()).getTime() - startTime);
				params.put("pulseWaves", rawBuffer.toString());
				params.put("ecgWaves", ecgBuffer.toString());
				Thread syncThread = new Thread(new DataSyncTask2(this,
						"saveBpTestErrorLog", params, handler));
				syncThread.start();
			}
		}
	}

	@Override
	protected final String getHelpText() {
		return getResources().getString(R.string.msg_bp_init_check_help);
	}

	/**
	 * Number of counts that fills the bar; percent is count*100/22, e.g. 11 shows 50%, capped at
	 * 100.
	 */
	final static int PROGRESS_MAX = 22;

	@Override
	protected final void showProgress(float timePercent, int count) {
		TextView txtProgress = (TextView) findViewById(R.id.txtBPProgress);
		float displayPercent = count * 100f / PROGRESS_MAX;
		if (displayPercent > 100) {
			displayPercent = 100;
		}
		txtProgress.setText(Html.fromHtml(getResources().getString(
				R.string.txt_bp_test_prog).replace(
				"${PERCENT}",
				"<big>"
						+ ChartUtils.floatToString(Math.round(displayPercent))
						+ "%</big>")));
		prog2.setProgress(0, count, PROGRESS_MAX);
		if (count >= PROGRESS_MAX
				&& bpRecord != null
				&& bpRecord.getSbp() > 0) {
			// 已经有了结果
			completeTest();
			if (!finishedAudioPlayed) {
				queue("audios/hr_test_finished");
				finishedAudioPlayed = true;
			}
		}
	}

	/**
	 * 22 redraws progress by converting the bar percent back to a count, e.g. 50 gives 11; 23
	 * loads calibration, warns when missing (wording depends on user id above 0) and starts
	 * searching anyway; 24 shows the retry panel; every message also reaches the base handler.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 22) {
			showProgress(0, (int) (PROGRESS_MAX * prog2.getProgress() / 100));
		} else if (msg.what == 23) {
			bpMeasurement = bpService.getRecord();
			if (bpMeasurement == null || bpMeasurement.getSbp() == 0
					|| bpMeasurement.getDbp() == 0) {
				if (CheckDataHolder.getInstance().getReport()
						.getUser().getId() > 0) {
					showTipRes(R.string.error_bp_not_init);
				} else {
					showTipRes(R.string.error_bp_not_select_user);
				}
			}
			startSearch();
		} else if (msg.what == 24) {
			// 血压发送失败
			showBtPanel();
			showStage("reset");
			findViewById(R.id.vw_bt_retry).setVisibility(View.VISIBLE);
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
		} else if (msg.what == 29) {
			showTipRes(R.string.bp_trend_net_not_connected);
		}
		return super.handleMessage(msg);
	}
}
