/*
 * Drives the sports guide screen: it loads the current plan and today's activity totals into
 * planData, draws them in a plan area and a daily area, and offers actions to start training,
 * toggle the plan alarm, create, edit or delete plans and record body data. Almost every action
 * queues a task on the NetworkPrompt and then calls checkNetwork. In onResult, flag 8 makes the
 * TaskCallback run the next queued task on a worker thread. Task results come back as Handler
 * messages to handleMessage, which switches on the what code to redraw, reload, open a dialog or
 * show a toast. Child screens are started with request codes that onActivityResult maps back to a
 * reload, a BMI plan creation or reopening the calendar.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;
import cn.com.callador.pocket_health.mobi.sports.plan.DefaultPlanCreator;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsPlanHelper;
import cn.com.callador.pocket_health.mobi.sports.service.BodyParamsSaveTask;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.DateTimeUtil;
import cn.com.callador.pocket_health.mobi.util.JsonMapper;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi.widget.ProgressBar;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Serves as its own Handler.Callback and TaskCallback, so background tasks report through
 * uiHandler and queued work is started from onResult and runTask.
 */
public class SportsGuideMainActivity extends BaseActivity implements
		Handler.Callback, TaskCallback {
	/**
	 * Snapshot of the loaded guide data, with keys such as plan, detail, dayIndex, seconds,
	 * oxygenSportsTime, stepCount, distence, calcories and the day counts. While it is null, most
	 * click handlers do nothing.
	 */
	Map planData;
	/**
	 * Holds the queue of pending tasks and the network check that gates them; every load and save
	 * here is an addPendingTask followed by checkNetwork.
	 */
	NetworkPrompt netRequest;
	Handler uiHandler;
	/**
	 * Current plan kind: 2 is the BMI plan with calorie goals, 3 counts the seconds total and has
	 * its own summary template, and the others count aerobic time.
	 */
	int planType;
	private SportsPlanHelper sportsManager;
	/**
	 * Guards the one-time auto start requested by the beginSportsFlag extra, so later redraws from
	 * message 1 do not open the training screen again.
	 */
	private boolean beginSportsHandled;

	/**
	 * Message codes: 1 draws the loaded data, 2 and 112 show the network error prompt, 110
	 * reloads, 5 is the remote delete result, 6 opens the body input dialog, 8 is the alarm toggle
	 * result, 11 confirms a weight save, and 351, 7 and 12 toast a sync error. Returning false
	 * lets the Handler's own handleMessage run too.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			showContent();
			if (planData == null) {
				// A load that produced no data is reported the same way as a network error,
				// through message 2.
				uiHandler.sendEmptyMessage(2);
			} else {
				FrameLayout planFrame = (FrameLayout) findViewById(R.id.vw_sports_guide_plan_frame);
				FrameLayout dailyFrame = (FrameLayout) findViewById(R.id.vw_sports_guide_daily_frame);
				// plan is the active plan and detail is today's task; either can be null, and each
				// null case has its own branch below.
				Map primaryPlan = (Map) planData.get("plan");
				Map mainSportTask = (Map) planData.get("detail");
				// 计划区域
				planFrame.getChildAt(0).setVisibility(View.GONE);
				if (primaryPlan != null) {
					planFrame.getChildAt(1).setVisibility(View.VISIBLE);
					planFrame.getChildAt(2).setVisibility(View.GONE);
					((TextView) findViewById(R.id.txtPlanName))
							.setText((String) primaryPlan.get("planName"));
					TextView txtPercent = (TextView) findViewById(R.id.txtPlanDaysPercent);
					int dayIndex = Integer.parseInt(planData.get("dayIndex")
							.toString());
					int totDays = Integer.parseInt(primaryPlan.get("days")
							.toString());
					// Day progress is elapsed day over total days, so day 12 of a 30-day plan
					// reads 12/30 plus the day unit, and the bar gets the same pair scaled to the
					// available width.
					txtPercent.setText(dayIndex + "/" + totDays
							+ getResources().getString(R.string.lbl_day_unit));
					((ProgressBar) findViewById(R.id.vw_days_percent)).setProgress(getAvailableWidth(), dayIndex, totDays);

					findViewById(R.id.vw_bmi_plan_detail_panel)
							.setVisibility(planType == 2 ? View.VISIBLE
									: View.GONE);
					if (planType == 2) {
						TextView txtTodayEatCalories = (TextView) findViewById(R.id.txtTodayEatCalories);
						TextView txtDailySportsCalories = (TextView) findViewById(R.id.txtDailySportsCalories);
						float eatCalories = Float.parseFloat(primaryPlan.get("dailyEatCalories").toString());
						float sportsCalories = Float.parseFloat(primaryPlan.get("dailySportsCalories").toString());
						// Multiplying by 100, rounding and dividing by 100f keeps two decimals:
						// 1234.567 becomes 123457 and then 1234.57.
						txtTodayEatCalories.setText(ChartUtils.floatToString(Math.round(eatCalories * 100) / 100f) + getResources().getString(R.string.lbl_calories_unit));
						txtDailySportsCalories.setText(ChartUtils.floatToString(Math.round(sportsCalories * 100) / 100f) + getResources().getString(R.string.lbl_calories_unit));
					}

					((ImageView) findViewById(R.id.imgSportsAlarm))
							.setImageResource(primaryPlan.get("useAlarm")
									.toString().equals("1") ? R.drawable.sports_alarm_on : R.drawable.sports_alarm_off);
				} else {
					planFrame.getChildAt(1).setVisibility(View.GONE);
					planFrame.getChildAt(2).setVisibility(View.VISIBLE);
				}
				// 训练区域
				dailyFrame.getChildAt(0).setVisibility(View.GONE);
				// Today's task counts only if detail exists and its sportsId resolves to a known
				// sport whose note is not rest; a rest day falls through to the empty panel.
				boolean isManualTask = mainSportTask != null;
				if (isManualTask) {
					SportsSummary taskSport = sportsManager.findSportByCode(Integer
							.parseInt(mainSportTask.get("sportsId")
									.toString()));
					isManualTask = taskSport != null && !"rest".equals(taskSport.getNote());
				}
				if (isManualTask) {
					dailyFrame.getChildAt(1).setVisibility(View.VISIBLE);
					dailyFrame.getChildAt(2).setVisibility(View.GONE);
					int mainSportCode = Integer.parseInt(mainSportTask.get(
							"sportsId").toString());
					SportsSummary summary = sportsManager
							.findSportByCode(mainSportCode);
					ProgressBar vwTodayProgress = (ProgressBar) findViewById(R.id.vw_today_task_progress);
					TextView txtGoal = (TextView) findViewById(R.id.txtTodaySportsGoal);
					TextView txtPercent = (TextView) findViewById(R.id.txtTodayPercent);
					// BMI plans measure today's progress in calories against dailySportsCalories;
					// a missing calcories value counts as zero.
					if (planType == 2) {
						float dailySportCal = Float.parseFloat(primaryPlan.get("dailySportsCalories").toString());
						txtGoal.setText(ChartUtils.floatToString(Math.round(dailySportCal * 100) / 100f) + getResources().getString(R.string.lbl_calories_unit));
						float todaySportsCal = planData.get("calcories") == null ? 0f : Float.parseFloat(planData.get("calcories").toString());
						vwTodayProgress.setProgress(getAvailableWidth(), todaySportsCal, dailySportCal);
						txtPercent.setText(ChartUtils.floatToString(vwTodayProgress.getProgress()) + "%(" + ChartUtils.floatToString(Math.round(todaySportsCal * 100) / 100f) + getResources().getString(R.string.lbl_calories_unit) + ")");
					} else {
						txtGoal.setText(summary.getName() + "("
								+ mainSportTask.get("minutes")
								+ getResources().getString(R.string.lbl_minutes) + ")");
						// Type 3 reads the seconds total and the others read oxygenSportsTime,
						// with a missing value counted as zero. The bar compares minutes: 1350 s
						// against a 45-minute task is 22.5 of 45, which is 50%.
						long seconds = planType == 3 ? (planData.get("seconds") == null ? 0L : Long.parseLong(planData.get("seconds").toString())) :
								(planData.get("oxygenSportsTime") == null ? 0L : Long.parseLong(planData.get("oxygenSportsTime").toString()));
						vwTodayProgress.setProgress(getAvailableWidth(), seconds / 60f,
								Float.parseFloat(mainSportTask.get("minutes").toString()));
						txtPercent.setText(ChartUtils.floatToString(vwTodayProgress.getProgress()) + "%(" + DateTimeUtil.formatDuration(SportsGuideMainActivity.this, seconds, false, false) + ")");

					}
				} else {
					dailyFrame.getChildAt(1).setVisibility(View.GONE);
					dailyFrame.getChildAt(2).setVisibility(View.VISIBLE);
					// With blinkTodayTaskFlag set, the first text of the empty panel turns red so
					// the missing task stands out.
					if ((Boolean) getIntent().getBooleanExtra(
							"blinkTodayTaskFlag", false)) {
						((TextView) ((LinearLayout) dailyFrame.getChildAt(2))
								.getChildAt(0)).setTextColor(Color
								.parseColor("#ff0000"));
					}
				}
				TextView txtSportsTodaySummary = (TextView) findViewById(R.id.txtSportsTodaySummary);
				// The summary template is an HTML resource whose placeholders are replaced by
				// today's totals, and type 3 uses its own template. These replacements parse
				// seconds, oxygenSportsTime, stepCount, distence and calcories directly, so those
				// keys must be present.
				String todaySummary = getResources().getString(R.string.sports_guide_today_summary);
				txtSportsTodaySummary
						.setText(Html
								.fromHtml((planType == 3 ? getResources()
										.getString(R.string.sports_guide_today_summary_bp) : todaySummary)
										.replace(
												"${MINUTES}",
												DateTimeUtil
														.formatDuration(
																SportsGuideMainActivity.this,
																Long.valueOf(planData
																		.get("seconds")
																		.toString()),
																false, true))
										.replace(
												"${OXY_MINUTES}",
												DateTimeUtil
														.formatDuration(
																SportsGuideMainActivity.this,
																Long.valueOf(planData
																		.get("oxygenSportsTime")
																		.toString()),
																false, true))
										.replace("${STEP_COUNT}",
												planData.get("stepCount")
														.toString())
										.replace(
												"${METER}",
												ChartUtils
														.floatToString(Math
																.round(Float
																		.parseFloat(planData
																				.get("distence")
																				.toString()) * 100) / 100f))
										.replace(
												"${CALORIE}",
												ChartUtils
														.floatToString(Math
																.round(Float
																		.parseFloat(planData
																				.get("calcories")
																				.toString()) * 100) / 100f))));

				// The plan summary row is shown only when there is a plan. Its placeholders take
				// dayIndex and the enough, not enough and no-sports day counts.
				TextView txtSportsPlanSummary = (TextView) findViewById(R.id.txtSportsPlanSummary);
				((View) txtSportsPlanSummary.getParent())
						.setVisibility(primaryPlan == null ? View.GONE
								: View.VISIBLE);
				if (primaryPlan != null) {
					txtSportsPlanSummary
							.setText(Html
									.fromHtml(getResources()
											.getString(
													R.string.sports_guide_plan_summary)
											.replace(
													"${FINISHED_DAYS}",
													planData.get("dayIndex")
															.toString())
											.replace(
													"${ENOUGH_DAYS}",
													planData.get("enoughDays")
															.toString())
											.replace(
													"${UNENOUGH_DAYS}",
													planData.get("unEnoughDays")
															.toString())
											.replace(
													"${NO_SPORTS_DAYS}",
													planData.get("noSportsDays")
															.toString())));
				}

				(findViewById(R.id.btnSportsDailyMore))
						.setVisibility(primaryPlan == null ? View.GONE
								: View.VISIBLE);
				// The flag is set even when the extra is absent, so only the first successful draw
				// can start training automatically.
				if (!beginSportsHandled) {
					if ((Boolean) getIntent().getBooleanExtra("beginSportsFlag", false)) {
						btnSport_onClick(null);
					}
					beginSportsHandled = true;
				}
			}
		} else if (msg.what == 2 || msg.what == 112) {
			showContent();
			netRequest.showErrorPrompt(-1);
		} else if (msg.what == 110) {
			showContent();
			// Message 110 restarts the whole load through loadPlanData.
			loadPlanData();
		} else if (msg.what == 5) {
			Object obj = DataSyncTask2.fromMessage(msg);
			// On success the same confirmation as a local delete is shown. On failure, the alarms
			// that deleteCurrentPlan cleared are set up again through InitAlarm before message 351
			// shows the error toast.
			if ("success".equals(obj)) {
				showContent();
				onPlanDeleted();
			} else {
				sendBroadcast(new Intent(getPackageName() + ".InitAlarm"));
				uiHandler.sendEmptyMessage(351);
			}
		} else if (msg.what == 351 || msg.what == 7 || msg.what == 12) {
			showContent();
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
		} else if (msg.what == 6) {
			showContent();
			// Message 6 carries the stored weight and height. Values above zero pre-fill the
			// dialog; zero or below leaves the fields as laid out.
			float weight = msg.getData().getFloat("weight");
			float height = msg.getData().getFloat("height");
			LinearLayout view = new LinearLayout(this);
			LayoutInflater inflater = getLayoutInflater();
			inflater.inflate(R.layout.sports_guide_dialog_input_weight, view);
			if (height > 0) {
				((TextView) view.findViewById(R.id.txtUserHeight))
						.setText(ChartUtils.floatToString(height));
			}
			if (weight > 0) {
				((TextView) view.findViewById(R.id.txtUserWeight))
						.setText(ChartUtils.floatToString(weight));
			}
			final Dialog dlg = createDialogFromRes(R.string.btn_regist_weight,
					view);

			// Cancel only dismisses the dialog; OK is handled by BmiInputClickListener, which gets
			// this activity, the inflated view and the dialog.
			view.findViewById(R.id.btnCancel).setOnClickListener(
					new DialogDismissListener(this, dlg));
			view.findViewById(R.id.btnOK).setOnClickListener(
					new BmiInputClickListener(this, view, dlg));
		} else if (msg.what == 11) {
			showContent();
			ToastUtil.showToastRes(this,
					R.string.msg_user_weight_save_success);
		} else if (msg.what == 8) {
			showContent();
			Object obj = DataSyncTask2.fromMessage(msg);
			// Alarm results arrive as success: followed by the new use_alarm value, and anything
			// else is ignored. The value is written back into the cached plan map, so the icon and
			// later toggles stay consistent without a reload.
			if (obj != null && obj.toString().startsWith("success:")) {
				String alarmValue = obj.toString().substring("success:".length());
				((Map) planData.get("plan")).put("useAlarm", alarmValue);
				ImageView imgSportsAlarm = (ImageView) findViewById(R.id.imgSportsAlarm);
				boolean isEnableAlarm = alarmValue.equals("1");
				imgSportsAlarm.setImageResource(isEnableAlarm ? R.drawable.sports_alarm_on : R.drawable.sports_alarm_off);
				// Alarms are set up again through the InitAlarm broadcast after each change,
				// before the on or off tip is shown.
				sendBroadcast(new Intent(getPackageName() + ".InitAlarm"));
				if(isEnableAlarm) {
					showTipRes(R.string.sports_guide_alarm_on);
				} else {
					showTipRes(R.string.sports_guide_alarm_off);
				}
			}
		}
		return false;
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.sports_guide_main;
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
	}

	@Override
	protected final void setupViews() {
		// The handler uses this activity as its callback, so every task that posts to uiHandler
		// ends up in handleMessage on the thread that created it.
		uiHandler = new Handler(this);
		netRequest = new NetworkPrompt();
		CommonTabPage tabPage = (CommonTabPage) findViewById(R.id.vw_tab_page);
		String[] labels = getResources().getStringArray(R.array.sports_guide_main_tabs);
		// Four tab labels with width weights; the last tab is the narrowest.
		tabPage.setTabs(labels, new float[] { 0.255f, 0.255f, 0.255f, 0.21f }, null);
		// The plan type is kept in the holder's sex field. Types 1 to 3 pick tabs 0 to 2. A user
		// without plans has 0 there, which is shown as the first tab (type 1).
		planType = Math.max(1, CheckDataHolder.getInstance().getSex());
		if (planType == 1) {
			tabPage.setSelectedTab(0, false);
		} else if (planType == 2) {
			tabPage.setSelectedTab(1, false);
		} else if (planType == 3) {
			tabPage.setSelectedTab(2, false);
		}
		tabPage.setListener(new TabSelectListener(this));

		sportsManager = new SportsPlanHelper(this);

		loadPlanData();
	}

	final void loadPlanData() {
		// Stores the current planType in the holder before each load, so setupViews restores the
		// same tab next time.
		CheckDataHolder.getInstance().setSex(planType);
		// The loader is only queued here; it runs when onResult takes it off the queue on a worker
		// thread.
		netRequest.addPendingTask(new SportsSummaryLoader(this));
		netRequest.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}

	private float getAvailableWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Subtracts 160 dp from the screen width: a 1080 px screen at density 3 gives 1080 - 480 =
		// 600. A result of zero or less falls back to 100.
		int val = (int) (dm.widthPixels - 160 * dm.density);
		return val <= 0 ? 100 : val;
	}

	@Override
	protected final void prepareExit() {
	}

	public void btnCreatePlanDefault_onClick(View widget) {
		// BMI plans go through the fast BMI creation screen with request code 2, and the plan is
		// then created in onActivityResult; other types are created at once from default
		// parameters.
		if (planType == 2) {
			navigate(CreateBMIPlanFastActivity.class, new Bundle(), 2);
		} else {
			netRequest.addPendingTask(new DefaultPlanCreator(this,
					DefaultPlanCreator.createDefaultParams(planType),
					uiHandler));
			netRequest.checkNetwork(this, this, R.raw.net_conn_prompt_save);
		}
	}

	public void btnSport_onClick(View widget) {
		// Does nothing until data is loaded. With today's task, the training screen gets the task
		// minutes, the plan's daily sports calories cut to an int, the plan name and id, and the
		// serialized sport, so the plan map must also be present. Without a task, it starts a free
		// 30-minute aerobic session with the walk sport and plan id 0.
		if (planData != null) {
			Map primaryPlan = (Map) planData.get("plan");
			Map mainSportTask = (Map) planData.get("detail");
			if (mainSportTask != null) {
				Bundle bundle = new Bundle();
				bundle.putString("sportsMode", "plan");
				bundle.putInt("sportsMinutes", Integer.parseInt(mainSportTask.get("minutes").toString()));
				bundle.putInt("sportsCalorie", (int)Float.parseFloat(primaryPlan.get("dailySportsCalories").toString()));
				bundle.putString("sportsModeRemark", primaryPlan.get("planName").toString());
				bundle.putBoolean("isForPlan", true);
				bundle.putLong("planId", Long.parseLong(primaryPlan.get("id").toString()));
				SportsSummary sport = sportsManager.findSportByCode(Integer.parseInt(mainSportTask.get("sportsId").toString()));
				try {
					bundle.putByteArray("sports", DataSyncTask2.serialize(sport));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Request code 1: a successful return reloads the guide.
				navigate(HaveSportsActivity.class, bundle, true, 1);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("sportsMode", "oxygen");
				bundle.putInt("sportsMinutes", 30);
				bundle.putInt("sportsCalorie", 0);
				bundle.putString("sportsModeRemark", findModeRemark("oxygen"));
				bundle.putBoolean("isForPlan", false);
				bundle.putLong("planId", 0L);
				SportsSummary sport = sportsManager.findSportByName("walk");
				try {
					bundle.putByteArray("sports", DataSyncTask2.serialize(sport));
				} catch (Exception e) {
					e.printStackTrace();
				}
				navigate(HaveSportsActivity.class, bundle, true, 1);
			}
		}
	}

	private String findModeRemark(String type) {
		// Entries have the form code,label, and the text after code plus comma is returned, so
		// oxygen,Aerobic gives Aerobic. If no entry matches, an empty string is returned.
		String[] modes = getResources().getStringArray(R.array.array_sports_mode);
		for(int i=0; i<modes.length; i++) {
			if (modes[i].startsWith(type + ",")) {
				return modes[i].substring(type.length() + 1);
			}
		}
		return "";
	}

	public void btnSportsAlarm_onClick(View widget) {
		if (planData != null) {
			final Map primaryPlan = (Map) planData.get("plan");
			if (getResources().getString(R.string.clouds_data_support)
					.equals("0")) { // 不支持云数据
				DatabaseHelper dbHelper = new DatabaseHelper(this);
				// Computing 1 - use_alarm flips 0 to 1 and 1 to 0 in the database, and the stored
				// value is then read back rather than computed here.
				dbHelper.execSql(
						"update sports_plan set use_alarm=1-use_alarm where _id=?",
						new String[] { primaryPlan.get("id").toString() });
				String alarmResult = "success:" + dbHelper.findSportsPlanById(Long.parseLong(primaryPlan.get("id").toString())).getUseAlarm();
				dbHelper.close();
				// The local result is serialized into a message 8 in the success:value form that
				// handleMessage expects, so the local and remote paths finish the same way.
				Message msg = Message.obtain();
				msg.what = 8;
				Bundle data = new Bundle();
				try {
					data.putByteArray("object", DataSyncTask2.serialize(alarmResult));
				} catch (Exception e) {
					e.printStackTrace();
				}
				msg.setData(data);
				uiHandler.sendMessage(msg);
			} else {
				Map params = new HashMap();
				params.put("planId",
						Long.parseLong(primaryPlan.get("id").toString()));
				params.put(
						"remoteUserId",
						Long.parseLong(primaryPlan.get("userId").toString()));
				// The remote toggle posts its result to uiHandler as message 8.
				netRequest.addPendingTask(new DataSyncTask2("mobiSports",
						"updateSportsAlarmStatus", params, uiHandler, 8));
				netRequest.checkNetwork(this, this, R.raw.net_conn_prompt_save);
			}
		}
	}

	public void btnStatMore_onClick(View widget) {
		// Request code 3 has no branch in onActivityResult, so nothing reloads after the chart.
		navigate(SportsGuideChartStep1.class, new Bundle(), 3);
	}

	public void btnDailyMore_onClick(View widget) {
		openSportsCalendar(null);
	}

	/**
	 * Opens only when there is a plan, and shows a no-plan toast otherwise. When given a returned
	 * intent, it passes on calendarIndex and cellIndex so the calendar reopens at the same place.
	 */
	private void openSportsCalendar(Intent intent) {
		if (planData != null) {
			Map primaryPlan = (Map) planData.get("plan");
			if (primaryPlan == null) {
				ToastUtil.showToastRes(this,
						R.string.msg_sports_guide_no_plan);
			} else {
				Intent calenderIntent = new Intent(this,
						SportsCalendarActivity.class);
				Bundle bunlde = new Bundle();
				bunlde.putBoolean("isForResult", true);
				bunlde.putLong("plan_id", Long.valueOf(primaryPlan.get("id")
						.toString()));
				if (intent != null) {
					bunlde.putInt("calendarIndex",
							intent.getIntExtra("calendarIndex", 0));
					bunlde.putInt("cellIndex",
							intent.getIntExtra("cellIndex", 0));
				}
				calenderIntent.putExtras(bunlde);
				// Request code 4: an OK result calls this method again with the returned data,
				// reopening the calendar.
				startActivityForResult(calenderIntent, 4);
			}
		}
	}

	public void btnPlanMore_onClick(View widget) {
		List<String> codes = new ArrayList<String>();
		List<String> viewTexts = new ArrayList<String>();
		if (planData == null) {
			return;
		}
		Map primaryPlan = (Map) planData.get("plan");
		String[] menuItems = getResources().getStringArray(R.array.sports_guide_main_menu);
		// Each menu entry is code,label. Weight input appears only with a BMI plan and heart rate
		// only with a type 1 plan. Without a plan only new_plan and pre_test are offered; with a
		// plan every other entry except new_plan is kept.
		for(int i=0; i<menuItems.length; i++) {
			if (menuItems[i].startsWith("input_weight_height")) { //只有BMI计划才显示称体重
				if (primaryPlan != null && planType == 2) {
					codes.add(menuItems[i].substring(0, menuItems[i].indexOf(',')));
					viewTexts.add(menuItems[i].substring(menuItems[i].indexOf(',') + 1));
				}
			} else if (menuItems[i].startsWith("input_heart_rate")) { //只有心率计划才添加心率
				if (primaryPlan != null && planType == 1) {
					codes.add(menuItems[i].substring(0, menuItems[i].indexOf(',')));
					viewTexts.add(menuItems[i].substring(menuItems[i].indexOf(',') + 1));
				}
			} else if (primaryPlan == null) { //无计划时
				if (menuItems[i].startsWith("new_plan") || menuItems[i].startsWith("pre_test")) {
					codes.add(menuItems[i].substring(0, menuItems[i].indexOf(',')));
					viewTexts.add(menuItems[i].substring(menuItems[i].indexOf(',') + 1));
				}
			} else if (menuItems[i].startsWith("new_plan")) {
				continue;
			} else {
				codes.add(menuItems[i].substring(0, menuItems[i].indexOf(',')));
				viewTexts.add(menuItems[i].substring(menuItems[i].indexOf(',') + 1));
			}
		}
		// The dialog receives labels and codes in matching order.
		showDialog2(new ItemPickDialog(this, this, viewTexts
				.toArray(new String[] {}), codes.toArray(new String[] {})));
	}

	/**
	 * Handles a chosen menu code; a code that matches no branch is ignored.
	 */
	void onMenuItemSelected(String code) {
		if (code.equals("edit_plan")) {
			if (planData != null) {
				if (planData.get("plan") == null) {
					ToastUtil.showToastRes(this,
							R.string.msg_sports_guide_no_plan);
				} else {
					// 按计划类型(1-4)选择编辑页面
					Class[] editPages = { CreateSportsPlanActivity.class,
							CreateBMIPlanActivity.class,
							CreateSportsPlanActivity.class,
							CreateSportsPlanActivity.class };
					// planType counts from 1 into the array, so type 2 opens the BMI editor and
					// the others the general editor. Request code 5 reloads on OK.
					Intent intent = new Intent(this, editPages[planType - 1]);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isForResult", true);
					bundle.putInt("planType", planType);
					bundle.putBoolean("editSportsPlan", true);
					intent.putExtras(bundle);
					startActivityForResult(intent, 5);
				}
			}
		} else if (code.equals("new_plan")) {
			// Request code 6: a successful creation reloads the guide.
			Intent intent = new Intent(this,
					planType == 2 ? CreateBMIPlanActivity.class
							: CreateSportsPlanActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isForResult", true);
			bundle.putInt("planType", planType);
			intent.putExtras(bundle);
			startActivityForResult(intent, 6);
		} else if (code.equals("delete_plan")) {
			if (planData.get("plan") == null) {
				ToastUtil.showToastRes(this,
						R.string.msg_sports_guide_no_plan);
			} else {
				// Deletion needs confirmation, which is shown with code 12 and a
				// GuideRefreshCallback bound to this activity.
				showMessageRes(R.string.msg_delete_current_plan_confirm, 12,
						new GuideRefreshCallback(this));
			}
		} else if (code.equals("input_weight_height")) {
			netRequest.addPendingTask(new BodyMeasurementLoader(this, (byte) 0));
			netRequest.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		} else if (code.equals("input_heart_rate")) {
			if (planData != null) {
				Map primaryPlan = (Map) planData.get("plan");
				Intent intent = new Intent(this, MorningHeartRateActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isForResult", true);
				// Without a plan the heart rate screen gets plan id 0. Request code 7 has no
				// reload branch.
				bundle.putLong("planId", primaryPlan == null ? 0L : Long
						.valueOf(primaryPlan.get("id").toString()).longValue());
				intent.putExtras(bundle);
				startActivityForResult(intent, 7);
			}
		} else if (code.equals("pre_test")) {
			// Request code 8 reloads the guide on OK.
			navigate(SportsGuidePreTestActivity.class, new Bundle(), false, 8);
		}
	}

	public void btnCalcFood_onClick(View widget) {
		if (planData != null) {
			Map primaryPlan = (Map) planData.get("plan");
			Bundle bunlde = new Bundle();
			bunlde.putBoolean("isForResult", true);
			// With a plan, the food screen gets the plan id and uses dailyEatCalories as
			// max_calories. Without one, only isForResult is sent.
			if (primaryPlan != null) {
				bunlde.putLong("sports_plan_id",
						Long.parseLong(primaryPlan.get("id").toString()));
				bunlde.putFloat(
						"max_calories",
						Float.parseFloat(primaryPlan.get("dailyEatCalories")
								.toString()));
			}

			navigate(FoodCalorieActivity.class, bunlde, 9);
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Request codes 1, 5, 6 and 8 reload on OK, 2 creates a BMI plan from the returned params,
		// and 4 reopens the calendar; every call also reaches the superclass.
		if (reqCode == 1 && resultCode == RESULT_OK) {
			loadPlanData();
		} else if (reqCode == 2 && resultCode == RESULT_OK) {
			Map planData = null;
			try {
				// The fast BMI screen returns its parameters as JSON in the params extra. They are
				// marked as planType 2 and passed to DefaultPlanCreator.
				planData = (Map) JsonMapper.fromJson(data
						.getStringExtra("params"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			planData.put("planType", 2);
			netRequest.addPendingTask(new DefaultPlanCreator(this, planData,
					uiHandler));
			netRequest.checkNetwork(this, this, R.raw.net_conn_prompt_save);
		} else if (reqCode == 4 && resultCode == RESULT_OK) {
			openSportsCalendar(data);
		} else if ((reqCode == 6 || reqCode == 5 || reqCode == 8)
				&& resultCode == RESULT_OK) {
			loadPlanData();
		}
		super.onActivityResult(reqCode, resultCode, data);
	}

	void deleteCurrentPlan() {
		// Alarms are cleared before deleting; if the remote delete fails, message 5 sets them up
		// again.
		sendBroadcast(new Intent(getPackageName() + ".ClearAlarm"));
		// The holder's age field serves as the storage mode: 0 means the plan lives only in the
		// local database.
		boolean localData = CheckDataHolder.getInstance().getAge() == 0;
		Map primaryPlan = (Map) planData.get("plan");
		if (localData) { // 本地数据直接删除
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			dbHelper.deleteSportsPlan(Long.parseLong(primaryPlan.get("id").toString()));
			dbHelper.close();
			// A local delete finishes synchronously and goes straight to onPlanDeleted; the remote
			// path reaches it through message 5.
			onPlanDeleted();
		} else {
			Map params = new HashMap();
			params.put("planId",
					Long.parseLong(primaryPlan.get("id").toString()));
			params.put(
					"remoteUserId",
					Long.parseLong(primaryPlan.get("userId").toString()));
			netRequest.addPendingTask(new DataSyncTask2("mobiSports",
					"deleteSportsPlan", params, uiHandler, 5));
			netRequest.checkNetwork(this, this, R.raw.net_conn_prompt_save);
		}
	}

	final void onPlanDeleted() {
		sendBroadcast(new Intent(getPackageName() + ".InitAlarm"));
		showMessageRes(R.string.msg_plan_delete_success, 1,
				new GuideRedrawCallback(this));
	}

	void saveUserBody(float weight, float height) {
		// Builds the body record for the current user, taken from the holder's report, and queues
		// BodyParamsSaveTask with uiHandler for its result.
		UserSyncInfo body = new UserSyncInfo();
		body.setUserId(CheckDataHolder.getInstance().getReport().getUser().getId());
		body.setHeight(height);
		body.setWeight(weight);
		netRequest.addPendingTask(new BodyParamsSaveTask(this, body, uiHandler));
		netRequest.checkNetwork(this, this, R.raw.net_conn_prompt_save);
	}

	void showToastMessage(int resId) {
		ToastUtil.showToastRes(this, resId);
	}

	@Override
	public final void onResult(int flag) {
		// Flag 8 starts the next queued task on a new thread behind the loading view; any other
		// flag just returns to the content view.
		if (flag == 8) {
			showLoading();
			new Thread(netRequest.takeNextTask()).start();
		} else {
			showContent();
		}
	}

	@Override
	public final void runTask(Runnable runnable) {
		// NetworkPrompt decides when the network is ready and runs the task then.
		netRequest.runWhenNetworkReady(runnable);
	}

}
