/*
 * Runs the body-temperature check screen. It builds the level bar from local rules for the user's
 * age and sex, plays spoken prompts, and turns incoming check summaries into a displayed reading.
 * When getAge() returns 0, a valid summary is rated at once from local rules. Otherwise cloud
 * rules are queried first, and the handler's code-22 reply redraws and rates the result. Rating in
 * showResult writes the score and remark to the shared report, may save a Measurement locally, and
 * queues uploads through the NetworkPrompt queue. handleMessage routes task replies by the codes
 * this class gives its tasks, and checkPending gates codes 997 and 998 while a cloud-report screen
 * is open.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.widget.LevelbarView;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckStatus;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.base_check.protocol.CheckResultInfo;
import cn.com.callador.pocket_health.mobi.base_check.report.ReportHelper;
import cn.com.callador.pocket_health.mobi.base_check.report.TipSwitcher;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportBodyPartActivity;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportSymptomActivity;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.db.HealthTipDatabase;
import cn.com.callador.pocket_health.mobi.share.util.ShareUtils;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.system.service.RemoteDataSyncService;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 体温检测窗口
 * 
 * @see CheckMonitorActivity
 * 
 */
public class BodyTempCheckActivity extends CheckMonitorActivity implements TaskCallback {

	/**
	 * Rated scale whose levels come from refreshLevelBar; showResult feeds it the average and
	 * reads back the selected level, label colour and description.
	 */
	private LevelbarView levelBar;

	/**
	 * True while results should be handled; cleared when a cloud-report screen is launched and set
	 * again in onActivityResult, so onDataReceived ignores summaries in between.
	 */
	private boolean checkPending;

	/**
	 * Created in setupViews and closed in prepareExit; used by showResult to store measurements.
	 */
	private DatabaseHelper dbHelper;

	private TextView tempText;

	private TextView remarkText;

	/**
	 * Set and cleared by onAudioStart and onAudioEnd for the intro prompt clip only.
	 */
	private boolean tipPlaying;

	/**
	 * Latest in-range summary; showResult returns early while it is null, and onSocketError clears
	 * it.
	 */
	private CheckSummary currentResult;

	/**
	 * 是否需要加载健康提示
	 */
	private boolean ready;

	/**
	 * 网络任务队列及提示
	 */
	private NetworkPrompt requestQueue;

	/**
	 * 提示语句轮换显示控件
	 */
	private TipSwitcher tipsManager;

	/**
	 * Counters reported through getCheckStatus: progress grows per accepted summary, priority per
	 * level-1 rating, total per level-2 rating.
	 */
	private CheckStatus stats;

	boolean initializing;

	/**
	 * 布局文件
	 */
	@Override
	protected final int getLayoutId() {
		return R.layout.body_temp_check;
	}

	/**
	 * 初始化界面控件
	 */
	@Override
	protected final void setupViews() {

		// Padding is removed so the main container's content reaches its edges.
		LinearLayout root = (LinearLayout) findViewById(R.id.vw_main);
		root.setPadding(0, 0, 0, 0);

		// The display size in pixels is read so the level bar can be sized to the screen.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		CheckRecord report = CheckDataHolder.getInstance().getReport();
		// Without a report and user, setup stops here and the fields below stay null;
		// refreshLevelBar needs the user's birth year and sex.
		if (report == null || report.getUser() == null)
			return;

		requestQueue = new NetworkPrompt();
		stats = new CheckStatus();
		levelBar = (LevelbarView) findViewById(R.id.objBodyTemperature);
		// Rules for the user's age and sex are loaded before the bar gets a start value of 0, its
		// size and its markers.
		refreshLevelBar();
		levelBar.setValue(0);
		levelBar.setSize(dm.widthPixels, dm.heightPixels);
		levelBar.loadMarkers();

		tempText = (TextView) findViewById(R.id.txtBodyTemperature);
		remarkText = (TextView) findViewById(R.id.txtTemperatureRemark);

		// Both labels start with the not-checked text in light grey, and the remark is followed by
		// three line breaks.
		tempText.setText(Html.fromHtml("<font color=#f0f0f0>"
				+ getResources().getString(R.string.lbl_not_check) + "</font>"));
		remarkText.setText(Html.fromHtml("<font color=#f0f0f0>"
				+ getResources().getString(R.string.lbl_not_check)
				+ "</font><br><br><br>"));
		dbHelper = new DatabaseHelper(this);
		// Lets the first onConnected load health tips once.
		ready = true;
		super.setupViews();
		checkPending = true;

		TextView bthelp = (TextView) findViewById(R.id.txtBtInitHelp);
		bthelp.setClickable(true);
		bthelp.setOnClickListener(new BodyTempHelpClickListener(this));

		// 设置音量键控制音乐音量
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected final String getHelpText() {
		return getResources().getString(R.string.msg_bt_init_tip_temp);
	}

	@Override
	protected final void onConnected() {
		// The intro prompt is queued on every connection, but tips load only on the first, because
		// ready is cleared below.
		queue("audios/body_temp_tip");
		if (ready) {
			initializing = true;
			ready = false;
			tipsManager = new TipSwitcher(this);
			tipsManager.setVisibleKeys("body_temperature");
			// With getAge() 0, tips come from the local tip database and message 62 binds them at
			// once. Otherwise a background DataSyncTask2 queries them and replies with message 61
			// while a progress view shows.
			if (CheckDataHolder.getInstance().getAge() == 0) {
				HealthTipDatabase hdb = new HealthTipDatabase();
				tipsManager.setTips(hdb.queryTipsByItems(new String[] { "temperature" }));
				hdb.close();
				handler.sendEmptyMessage(62);
			}
			else {
				Map<String, String> matchedTags = new HashMap<String, String>();
				matchedTags.put("items", "temperature");
				// 开启异步任务从云端更新查询健康提示
				new Thread(new DataSyncTask2("queryHealthTips", matchedTags,
						handler, 61)).start();
				findViewById(R.id.vw_prog_body_temp_tips).setVisibility(
						View.VISIBLE);
			}
		}
		// showResult uses this start time to report elapsed seconds in the debug upload.
		startTime = new Date().getTime();
	}

	@Override
	protected final void onHeartRateRules(List levels) {
	}

	@Override
	protected final void onParserReady(CheckResultInfo result) {
		// The parser gets the accepted temperature range from string resources, the same bounds
		// that onDataReceived checks against.
		result.setThresholds(Float.parseFloat(getResources().getString(
				R.string.min_body_temperature)), Float.parseFloat(getResources()
				.getString(R.string.max_body_temperature)));
	}

	@Override
	protected final void onDataReceived(List summaries) {
		// Bounds are parsed on every call; a resource that is not a number makes parseFloat throw
		// NumberFormatException.
		float min = Float.parseFloat(getResources().getString(
				R.string.min_body_temperature));
		float max = Float.parseFloat(getResources().getString(
				R.string.max_body_temperature));

		if (checkPending) {
			for (CheckSummary s : (List<CheckSummary>) summaries) {
				// Only summaries with a nonzero maximum are used. currentResult is set after the
				// range check, so an out-of-range summary does not replace it, and a later valid
				// summary in the list overrides an earlier one.
				if (s.getMaximum() == 0) {
					continue;
				}
				// An average outside the bounds shows a low or high warning, hides the unit and
				// skips the summary. For example, with bounds of 35 and 42, an average of 34.5
				// shows the low text.
				if (s.getAverage() < min) {
					tempText.setText(Html.fromHtml("<font color=#febaba>"
							+ getResources().getString(R.string.lbl_body_temp_low)
							+ "</font>"));
					findViewById(R.id.txtTempUnit).setVisibility(View.GONE);
					continue;
				}
				else if (s.getAverage() > max) {
					tempText.setText(Html.fromHtml("<font color=#febaba>"
							+ getResources()
									.getString(R.string.lbl_body_temp_high)
							+ "</font>"));
					findViewById(R.id.txtTempUnit).setVisibility(View.GONE);
					continue;
				}
				currentResult = s;
				// If audioState is not 1 and the intro tip is not playing, a StopMusic broadcast
				// names the intro tip as remain; otherwise stopMusic is called directly.
				if (audioState != 1 && !tipPlaying) {
					Intent it = new Intent(getPackageName() + ".StopMusic");
					it.putExtra("remain", "audios/body_temp_tip");
					sendBroadcast(it);
				}
				else {
					stopMusic();
				}
				// The reading is spoken as a lead-in clip with a click, then the average as text,
				// then the unit clip.
				enqueueAudio("audios/body_temp", R.raw.click_01);
				announce(s.getAverage() + "");
				queue("audios/body_temp_unit");
				// 完成进度+1
				stats.setProgress(stats.getProgress() + 1);

				// With getAge() 0, the summary is rated at once and its hash code is passed so the
				// result audio plays.
				if (CheckDataHolder.getInstance().getAge() == 0) {
					showResult(true, s.hashCode());
					continue;
				}
				// Otherwise the plain value shows and a rules query is queued. Its thread code is
				// the summary's hash, so the code-22 reply can tell whether it belongs to the
				// current result. runTask calls onResult(8), which starts the next queued task.
				findViewById(R.id.vw_prog_body_temp_save).setVisibility(
						View.VISIBLE);
				showResult(false, 0);
				Map<String, String> partIds = new HashMap<String, String>();
				partIds.put("items", "checkRules");
				DataSyncTask2 gtask = new DataSyncTask2(
						"queryCheckRulesAndResults", partIds, handler, 22);
				gtask.setThreadCode(s.hashCode());
				requestQueue.addPendingTask(gtask);
				requestQueue.checkNetwork(this, this, R.raw.net_conn_prompt_gen_report);
			}
		}
	}

	@Override
	public final void onResult(int step) {
		// Step 8 runs the next pending task on a new thread; any other step hides the tips
		// progress view and restores the content.
		if (step == 8) {
			new Thread(requestQueue.takeNextTask()).start();
		}
		else {
			findViewById(R.id.vw_prog_body_temp_tips)
					.setVisibility(View.GONE);
			showContent();
		}
	}

	@Override
	public final void runTask(Runnable callback) {
		// The given callback is not used; this only starts the next queued task.
		onResult(8);
	}

	@Override
	protected final void onAudioStart(String name) {
		if (name.equals("audios/body_temp_tip")) {
			tipPlaying = true;
		}
	}

	@Override
	protected final void onAudioEnd(String name) {
		if (name.equals("audios/body_temp_tip")) {
			tipPlaying = false;
		}
	}

	@Override
	protected final void onInit() {
	}

	@Override
	protected final void onWaveStart() {
		// 没有需要做的事情
	}

	@Override
	protected final void onWaveStop() {
	}

	@Override
	protected final void onSocketError() {
		// Clearing the result keeps a later showResult from rating data from before the connection
		// failed.
		currentResult = null;
		onSocketFailure();
	}

	/**
	 * 显示体温检测结果，按检测规则评级后保存并同步数据
	 * 
	 * @param live
	 *            是否按检测规则显示评级结果
	 * @param threadCode
	 *            各异步线程的标识号
	 */
	private void showResult(boolean live, int threadCode) {
		// Nothing is shown until onDataReceived has accepted a summary.
		if (currentResult == null) {
			return;
		}
		if (live) {
			// 更新LevelBar值
			levelBar.setValue(currentResult.getAverage());
			// The returned level index drives what follows: 0 gives the normal button colour and
			// any other value the error colour; 1 raises priority and 2 raises total.
			int sl = levelBar.updateSelectedLevel();
			// 检测结果值
			String label = levelBar.getLabel();
			String data = ChartUtils.floatToString(currentResult.getAverage());
			tempText.setText(Html.fromHtml("<font color=\"#" + label + "\"><big>"
					+ data + "</big></font>"));
			remarkText.setText(Html.fromHtml("&nbsp;&nbsp;"
					+ levelBar.getDescription()));
			findViewById(R.id.txtTempUnit).setVisibility(View.VISIBLE);

			// The shared report keeps the score and the level's remark; btnOnlineInquiry_onClick
			// treats a score of 0 as no data.
			CheckDataHolder.getInstance().getReport()
					.setScore(currentResult.getAverage());
			CheckDataHolder.getInstance().getReport()
					.setRemark(levelBar.getSelectedLevel().getRemark());

			levelBar.postInvalidate();
			Button btn = (Button) findViewById(R.id.btnCloudsReport);
			if (sl == 0) {
				btn.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_normal));
			}
			else {
				btn.setTextColor(getResources().getColor(R.color.btn_clouds_report_text_error));
			}

			// 完成状态更新
			if (sl == 1) {
				stats.setPriority(stats.getPriority() + 1);
			}
			else if (sl == 2) {
				stats.setTotal(stats.getTotal() + 1);
			}

			// 仅对当前检测结果播放提示音
			if (currentResult.hashCode() == threadCode) {
				if (sl == 0) {
					queue("audios/result_good");
				}
				else {
					// A non-normal result plays a clip named after the level colour, then two
					// follow-up clips.
					queue("audios/result_" + levelBar.getSelectedLevel().getColor());
					queue("audios/body_temp_ear");
					queue("audios/clouds_report_btn2");
				}
			}
			CheckRecord record = CheckDataHolder.getInstance().getReport();
			// Measurements are built only for a user with a positive local id.
			if (record.getUser().getId() > 0) {
				Measurement m = new Measurement();
				m.setUserId(record.getUser().getId());
				// Fields are copied as the setters name them: record type into oxygen, sequence
				// into heart rate, and score into body temperature; only the temperature rule id
				// comes from the level.
				m.setOxygen(record.getRecordType());
				m.setHeartRate(record.getSequence());
				m.setBodyTemperature(record.getScore());
				m.setCheckDate(new Date());
				m.setHealthLevel(sl);
				m.setOxygenRuleId(0);
				m.setHeartRateRuleId(0);
				m.setTemperatureRuleId(levelBar.getSelectedLevel().getKind());
				// For getAge() 0 or 2, the measurement is saved locally, and its returned row id
				// keys a health_check_params row holding seven more values from the summary.
				if (CheckDataHolder.getInstance().getAge() == 0
						|| CheckDataHolder.getInstance().getAge() == 2) {
					long param_id = dbHelper.saveHealthCheck(m);
					String sql = "insert into health_check_params(record_id,emv_temperature,sruf_temperature,r_value,v_value,a_value,b_value,c_value) ";
					sql = sql + " values (" + param_id + ","
							+ currentResult.getVariance() + ","
							+ currentResult.getMedian() + ","
							+ currentResult.getMaximum() + ","
							+ currentResult.getSpread() + ","
							+ currentResult.getRatio() + ","
							+ currentResult.getRate() + ","
							+ currentResult.getWeight() + ")";
					dbHelper.execRawSql(sql);
				}
				// For any getAge() other than 0, the measurement is queued for upload to
				// saveHealthData (reply code 60) behind a network check. A second parameter set is
				// then sent to a debug endpoint on its own thread, with no handler.
				if (CheckDataHolder.getInstance().getAge() != 0) {
					Map<String, Object> matchedTags = ReportHelper
							.buildUploadParams(m);
					String url = getResources().getString(R.string.web_url)
							+ "/mobiDataSync.action?method=saveHealthData";
					requestQueue.addPendingTask(new DataSyncTask(this, matchedTags,
							url, handler, 60));
					requestQueue.checkNetwork(this, this,
							R.raw.net_conn_prompt_save);
					/** debug信息采集 */
					Map<String, Object> debugTags = ReportHelper
							.buildUploadParams(m);
					// Elapsed whole seconds since onConnected, truncated by integer division: 95
					// 400 ms gives 95.
					long costTime = (new Date().getTime() - this.startTime) / 1000;
					debugTags.put("_check_time", costTime);
					debugTags.put("_emv_temperature", currentResult.getVariance());
					debugTags.put("_surf_temperature", currentResult.getMedian());
					debugTags.put("_r_value", currentResult.getMaximum());
					debugTags.put("_v_value", currentResult.getSpread());
					debugTags.put("_a_value", currentResult.getRatio());
					debugTags.put("_b_value", currentResult.getRate());
					debugTags.put("_c_value", currentResult.getWeight());
					// Protocol details are added only when a first parser exists.
					if (parsers != null && parsers.length > 0
							&& parsers[0] != null) {
						debugTags.put("_protocol",
								parsers[0].getProtocolVersion());
						debugTags.put("_original_r",
								parsers[0].getReference());
					}
					debugTags.put("_device_open_time", 0);
					debugTags.put("_oxygen", m.getOxygen());
					debugTags.put("_heart_rate", m.getHeartRate());
					debugTags.put("_body_temp", m.getBodyTemperature());
					debugTags.put("_check_date", new Date());
					float[] qvalues = CheckDataHolder.getInstance()
							.getValues();
					// Joins the holder's values with commas and no leading comma: {36.5, 36.7}
					// gives "36.5,36.7", and null values give an empty string.
					String qvs = "";
					if (qvalues != null) {
						for (int i = 0; i < qvalues.length; i++) {
							if (qvs.length() == 0) {
								qvs += "";
							}
							else {
								qvs += ",";
							}
							qvs += qvalues[i];
						}
					}
					debugTags.put("_q_values", qvs);
					String serverIp = this.getResources().getString(
							R.string.web_url);
					serverIp = serverIp.substring(7,
							serverIp.indexOf('/', 7));
					debugTags.put("_server_ip", serverIp);
					debugTags.put("_user_id", CheckDataHolder
							.getInstance().getReport().getUser().getRemoteUserId());
					debugTags.put("_health_level", m
							.getHealthLevel());
					debugTags.put("_oxygen_rule_id", m
							.getOxygenRuleId());
					debugTags.put("_heart_rate_rule_id", m
							.getHeartRateRuleId());
					debugTags.put("_body_temp_rule_id", m
							.getTemperatureRuleId());
					String adUrl = this.getResources().getString(
							R.string.ph_debug_url)
							+ "/mobiDataSync.action?method=saveHealthCheckParams";
					new Thread(new DataSyncTask(getApplicationContext(),
							debugTags, adUrl)).start();
				}
			}
		}
		else {
			// Without live rating, the average shows in neutral grey with its unit.
			tempText.setText(Html
					.fromHtml("<font color=\"#f0f0f0\"><big>"
							+ ChartUtils.floatToString(currentResult.getAverage())
							+ "</big></font>"));
			findViewById(R.id.txtTempUnit).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 重新根据本地检测规则库刷新levelbar
	 */
	private void refreshLevelBar() {
		CheckRecord report = CheckDataHolder.getInstance().getReport();
		Calendar c = Calendar.getInstance();
		// Age counts the birth year inclusively: a user born 30 calendar years before the current
		// one gets 31.
		int age = c.get(Calendar.YEAR) - report.getUser().getYearOfBirth() + 1;
		// Levels for that age and sex come from CheckRulesLoader, which the code-22 reply
		// refreshes from cloud data.
		List levels = CheckRulesLoader.findRulesFor("bodyTemperature",
				age, report.getUser().getSex());
		levelBar.setLevels(levels);
	}

	@Override
	protected final int getChartViewId() {
		return 0;
	}

	public void btnOnlineInquiry_onClick(View v) {
		// Sharing needs a rated score; a score of 0 shows a toast instead.
		if (CheckDataHolder.getInstance().getReport().getScore() == 0) {
			ToastUtil.showToastRes(this,
					R.string.msg_share_no_check_data);
		}
		else {
			new ShareUtils();
			ShareUtils.share(this,
					ReportHelper.buildReportText(this),
					null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Returning from a cloud-report screen turns result handling back on.
		checkPending = true;
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void btnCloudsReport_onClick(View v) {
		Bundle extras = new Bundle();
		// Passes 4 as the items extra and uses request code 1; result handling pauses until
		// onActivityResult.
		extras.putInt("items", 4);
		navigate(CloudsReportSymptomActivity.class, extras, 1);
		checkPending = false;
	}

	public void btnShowAllSymptom_onClick(View v) {
		Bundle extras = new Bundle();
		navigate(CloudsReportBodyPartActivity.class, extras, 1);
		checkPending = false;
	}

	public void showBodyTempHelpDialog(View view) {
		// Shows an image from assets above the extra tips text.
		showTip("<img src=\"assets://images/temperature_test_small.gif?width=300&height=232\"><br>&nbsp;&nbsp;&nbsp;&nbsp;"
				+ getResources().getString(R.string.body_temp_tips_more));
	}

	/**
	 * 处理异步任务返回及检测设备消息
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			// 60 is the upload reply; it hides the save progress view.
			case 60: {
				showContent();
				findViewById(R.id.vw_prog_body_temp_save).setVisibility(
						View.GONE);
				break;
			}
			// 61 carries cloud tips. A List is parsed and bound via 62; anything else is re-sent
			// as failure 351 with url queryHealthTips, so the local tips are used.
			case 61: {
				showContent();
				Object returned = DataSyncTask2.fromMessage(msg);
				if (returned instanceof List) {
					List tips = (List) returned;
					tipsManager.parseTips(tips);
					findViewById(R.id.vw_prog_body_temp_tips).setVisibility(
							View.GONE);
					handler.sendEmptyMessage(62);
				}
				else {
					Message failed = Message.obtain();
					failed.what = 351;
					failed.getData().putString("url", "queryHealthTips");
					handler.sendMessage(failed);
				}
				break;
			}
			case 22: {// 检测规则查询结果返回
				showContent();
				Object returned = DataSyncTask2.fromMessage(msg);
				// Only a map reply updates the rules; the bar is rebuilt and the result rated with
				// the code carried in _threadCode.
				if (returned instanceof AbstractMap) {
					Map results = (Map) returned;
					CheckRulesLoader.parseCloudData(results);
					refreshLevelBar();
					int threadCode = msg.getData() == null ? 0 : msg.getData()
							.getInt("_threadCode");
					showResult(true, threadCode);
				}
				else {
					ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
				}
				break;
			}
			// 351 marks a failed request, told apart by its url. A failed save goes to
			// RemoteDataSyncService and stops here if accepted. A failed rules query rates with
			// the local rules. Failed tips fall back to the local tip database.
			case 351: {
				showContent();
				Bundle data = msg.getData();
				if (data.getString("url").indexOf("saveHealthData") != -1) {
					boolean sub = RemoteDataSyncService.submitTask(this,
							requestQueue.getCurrentTask());
					findViewById(R.id.vw_prog_body_temp_save).setVisibility(
							View.GONE);
					if (sub)
						return false;
				}
				else if (data.getString("url").indexOf(
						"queryCheckRulesAndResults") != -1) {
					refreshLevelBar();
					int threadCode = msg.getData() == null ? 0 : msg.getData()
							.getInt("_threadCode");
					showResult(true, threadCode);
					return false;
				}
				else if (data.getString("url").indexOf("queryHealthTips") != -1) {
					HealthTipDatabase hdb = new HealthTipDatabase();
					tipsManager.setTips(hdb.queryTipsByItems(new String[] { "temperature" }));
					hdb.close();
					findViewById(R.id.vw_prog_body_temp_tips).setVisibility(
							View.GONE);
					handler.sendEmptyMessage(62);
				}
				findViewById(R.id.vw_prog_body_temp_tips)
						.setVisibility(View.GONE);
				break;
			}
			// 62 binds the tips to the switcher and adds a layout listener on the main view's
			// first child.
			case 62: {
				tipsManager
						.bindSwitcher((TextSwitcher) findViewById(R.id.txtSwitcherTemperature));
				LinearLayout root = (LinearLayout) findViewById(R.id.vw_main);
				LinearLayout item1 = (LinearLayout) root.getChildAt(0);
				item1.getViewTreeObserver().addOnGlobalLayoutListener(
						new BodyTempLayoutListener(this, item1));
				break;
			}
			case 999:
			case 997:
			case 998: {
				// 999 never reaches the superclass; 997 and 998 reach it only while checkPending
				// is true.
				if (!checkPending || msg.what == 999) {
					return false;
				}
				break;
			}
			default:
				break;
		}
		// Codes not returned above, including 60, 61, 22 and 62, still go to the superclass.
		return super.handleMessage(msg);
	}

	@Override
	protected final void prepareExit() {
		// dbHelper stays null if setupViews returned early for a missing report or user.
		if (dbHelper != null)
			dbHelper.close();
		super.prepareExit();
	}

	@Override
	protected final CheckStatus getCheckStatus() {
		stats.setLabel("body_temp");
		return stats;
	}

	@Override
	protected final int getBtFlags() {
		return 6;
	}
}
