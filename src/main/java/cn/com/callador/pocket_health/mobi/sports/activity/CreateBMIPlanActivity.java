/*
 * Runs a three-step form that builds a weight-loss sports plan from height, current weight, goal
 * weight, activity level and plan period, then saves it through network tasks. setupViews shows
 * step 0 and queues an init loader. handleMessage gets numbered results back: code 3 fills the
 * form through initForm, code 5 decides whether to save, and code 1 finishes after a save.
 * btnPlan1Step1_onClick checks the input and the weekly loss, fills in the calorie figures and
 * dates, and moves to step 1. savePlan copies the form into plan and queues the save task, with
 * plan, editMode, taskRunner and dataMap inherited from the base class.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.metric.jni.NativeFilter;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsPlanCalculator;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreateBMIPlanActivity extends CreateSportsPlanBaseActivity
		implements Handler.Callback {

	@Override
	protected final int getLayoutId() {
		return R.layout.sports_guide_create_bmi_plan;
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {

	}

	/**
	 * Built in setupViews with this activity as its callback, so each message it receives goes to
	 * handleMessage on the looper of the thread that created it.
	 */
	Handler messageHandler;

	@Override
	protected final void setupViews() {
		// With no check report, or no user on it, nothing is set up, since later steps read the
		// user's sex, birth year and id from that report.
		if (CheckDataHolder.getInstance().getReport() == null
				|| CheckDataHolder.getInstance().getReport().getUser() == null) {
		} else {
			initHelpers();

			messageHandler = new Handler(this);

			// Step 0 is shown first; showStep hides every other child of the form frame and the
			// bottom bar.
			showStep(0);
			showPlanType();
			// The loader is queued and then checkNetwork is called; the default loader and the
			// save task are started the same way.
			taskRunner.addPendingTask(new CreateBMIPlanInitLoader(this));
			taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		}
	}

	@Override
	protected final void prepareExit() {
		super.prepareExit();

	}

	/**
	 * Opens the food calorie screen for a result with request code 2 and passes maxCalories as the
	 * cap, which stays 0 until step 1 has been completed.
	 */
	public void btnCalcFood_onClick(View v) {
		Intent intent = new Intent(CreateBMIPlanActivity.this,
				FoodCalorieActivity.class);

		Bundle extras = new Bundle();
		extras.putBoolean("isForResult", true);
		extras.putLong("sports_plan_id", -1);
		extras.putFloat("max_calories", maxCalories);
		intent.putExtras(extras);
		CreateBMIPlanActivity.this.startActivityForResult(intent, 2);
	}

	public void btnPlan1BackStep1_onClick(View v) {
		showStep(0);
	}

	public void btnPlan1BackStep2_onClick(View v) {
		showStep(1);
	}

	/**
	 * Checks step 0 and works out the weekly loss; when that is acceptable, fills step 1 with the
	 * daily calorie figures and plan dates. Empty height, weight or goal text, or a goal of 20 or
	 * less, stops with a toast.
	 */
	public void btnPlan1Step1_onClick(View v) {
		TextView txtCurrentWeight = (TextView) findViewById(R.id.txtCurrentWeight);
		TextView txtUserHeight = (TextView) findViewById(R.id.txtUserHeight);
		TextView txtGoalWeight = (TextView) findViewById(R.id.txtGoalWeight);

		// validate input
		if (txtUserHeight.getText().toString().length() == 0) {
			ToastUtil.showToastRes(this, R.string.msg_bmi_height_input_error);
			return;
		}

		if (txtCurrentWeight.getText().toString().length() == 0) {
			ToastUtil.showToastRes(this, R.string.msg_bmi_weight_input_error);
			return;
		}

		if (txtGoalWeight.getText() == null
				|| txtGoalWeight.getText().toString().length() == 0) {
			ToastUtil.showToastRes(this, R.string.msg_goal_weight_input_error);
			return;
		}

		// Goal text that is not a number makes Float.parseFloat throw here, since only emptiness
		// is checked above.
		if (Float.parseFloat(txtGoalWeight.getText().toString()) <= 20) {
			ToastUtil.showToastRes(this, R.string.msg_goal_weight_input_error);
			return;
		}

		ExtSpinner selPlanPeriod = (ExtSpinner) findViewById(R.id.selPlanPeriod);
		
		// Weekly loss is the weight difference divided by the period in weeks: current 80, goal 76
		// and a 28-day period give 4 / 4 = 1, which passes, while a 14-day period gives 4 / 2 = 2.
		float weekWeightGoal = (Float.parseFloat(txtCurrentWeight.getText().toString()) - Float.parseFloat(txtGoalWeight.getText().toString()))
				/ (Float.parseFloat(selPlanPeriod.getSelectedValue()) / 7);

		if (weekWeightGoal < 0) {
			ToastUtil.showToastRes(this,
					R.string.msg_goal_weight_less_then_cur);
			return;
		} else if (weekWeightGoal > 1) {
			// Above 1 per week, the period values are tried in order, and the first one giving a
			// loss in (0, 1] is selected and named in the tip. If none fits, the selection stays
			// as it is and the tip has no suggestion. Either way the user must press again.
			String[] planPeriodKeys = selPlanPeriod.getValues();
			String msgPlanPeriod = this.getResources().getString(
					R.string.msg_week_goal_weight_less_1);

			// get proper plan period
			for (int ri = 0; ri < planPeriodKeys.length; ri++) {
				weekWeightGoal = (Float.parseFloat(txtCurrentWeight.getText()
						.toString()) - Float.parseFloat(txtGoalWeight.getText()
						.toString()))
						/ (Float.parseFloat(planPeriodKeys[ri]) / 7);

				if (weekWeightGoal > 0 && weekWeightGoal <= 1) {
					selPlanPeriod.setSelection(ri);
					msgPlanPeriod += "\n"
							+ this.getResources().getString(
									R.string.msg_week_goal_weight_suggested)
							+ selPlanPeriod.getEntries()[ri];
					break;
				}
			}

			showTip(msgPlanPeriod);
			return;
		}

		TextView txtWeekWeightGoal = (TextView) findViewById(R.id.txtWeekWeightGoal);
		// Rounded to two decimals before display: 1.2345 becomes 123 / 100 = 1.23.
		txtWeekWeightGoal.setText(ChartUtils.floatToString(Math
				.round(weekWeightGoal * 100) / 100.0f));

		UserInfo user = CheckDataHolder.getInstance().getReport().getUser();
		// Age counts the current year inclusively, so birth year Y and current year Y + 30 give
		// 31.
		int year = Calendar.getInstance().get(Calendar.YEAR) - user.getYearOfBirth() + 1;

		ExtSpinner selActivityLevel = (ExtSpinner) findViewById(R.id.selActivityLevel);

		// figures[0] is used as the daily intake and figures[1] as the daily sports calories.
		// savePlan later reads the sports figure back from its rounded text, but takes the intake
		// unrounded from maxCalories.
		float[] figures = SportsPlanCalculator.computeSportsPlan(user.getSex(),
				year, Float.parseFloat(txtUserHeight.getText().toString()),
				Float.parseFloat(txtCurrentWeight.getText().toString()),
				Integer.parseInt(selActivityLevel.getSelectedValue()),
				Float.parseFloat(txtGoalWeight.getText().toString()),
				Integer.parseInt(selPlanPeriod.getSelectedValue()));

		maxCalories = figures[0];

		TextView txtDailyEatCalories = (TextView) findViewById(R.id.txtDailyEatCalories);
		txtDailyEatCalories.setText(ChartUtils.floatToString(Math
				.round(figures[0] * 100) / 100.0f)
				+ getResources().getString(R.string.lbl_calories_unit));
		TextView txtDailySportsCalories = (TextView) findViewById(R.id.txtDailySportsCalories);
		txtDailySportsCalories.setText(ChartUtils.floatToString(Math
				.round(figures[1] * 100) / 100.0f));

		TextView txtBeginDate = (TextView) findViewById(R.id.txtBeginDate);
		TextView txtEndDate = (TextView) findViewById(R.id.txtEndDate);
		// savePlan parses this text back with a yyyy- prefix added to the same resource pattern,
		// so the two must stay matched.
		SimpleDateFormat fmtDBShortDate = new SimpleDateFormat(this.getResources().getString(R.string.report_list_date_short_format2));

		Date beginDate = new Date();
		Date endDate;
		// When editing, the stored plan dates are shown unchanged. A new plan starts now and ends
		// the selected number of days later, so 30 days adds 30 × 86,400,000 ms.
		if (editMode) {
			beginDate = plan.getBeginDate();
			endDate = plan.getEndDate();
		} else {
			endDate = new Date(
					beginDate.getTime()
							+ Long.parseLong(selPlanPeriod.getSelectedValue())
							* 24 * 60 * 60 * 1000);
		}

		txtBeginDate.setText(fmtDBShortDate.format(beginDate));
		txtEndDate.setText(fmtDBShortDate.format(endDate));

		showStep(1);
	}

	public void btnPlan1Step3_onClick(View v) {
		// Moves to step 2 with no checks.
		showStep(2);
	}

	/**
	 * In edit mode the plan is saved at once with id 0. Otherwise the default loader runs first,
	 * and its result (message 5) decides between asking about an existing plan and saving.
	 */
	public void btnSavePlan_onClick(View v) {
		if (this.editMode) {
			savePlan(0);
		} else {
			taskRunner.addPendingTask(new CreateBMIPlanDefaultLoader(this));
			taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		}
	}

	/**
	 * Daily intake from the last step-1 calculation, 0 until then; passed to the food screen and
	 * stored by savePlan.
	 */
	private float maxCalories;

	// shows the normal weight range for the entered height
	static void updateWeightRange(CreateBMIPlanActivity activity) {
		TextView txtCurrentWeight = (TextView) activity.findViewById(R.id.txtCurrentWeight);
		TextView txtUserHeight = (TextView) activity.findViewById(R.id.txtUserHeight);
		// Runs only when both fields are non-empty. A value that does not parse, a height outside
		// (0, 300) or a weight outside (0, 200) returns and leaves the old range text in place.
		if (txtCurrentWeight.getText() != null && txtCurrentWeight.getText().length() > 0
				&& txtUserHeight.getText() != null && txtUserHeight.getText().length() > 0) {
			float height;
			try {
				height = Float.parseFloat(txtUserHeight.getText().toString());
				float weight = Float.parseFloat(txtCurrentWeight.getText().toString());
				if (height <= 0 || height >= 300) {
					throw new Exception("Height error");
				}
				if (weight <= 0 || weight >= 200) {
					throw new Exception("Weight error");
				}
			} catch (Exception e) {
				return;
			}
			NativeFilter calculator = new NativeFilter();
			TextView txtWeightRange = (TextView) activity.findViewById(R.id.txtWeightRange);
			UserInfo user = CheckDataHolder.getInstance().getReport().getUser();
			// Both ends come from the same call with last argument 0 and then 1, joined by ~ in
			// that order and followed by the weight unit.
			txtWeightRange.setText(String.valueOf(calculator.c(height, user.getSex(), 0))
					+ "~" + calculator.c(height, user.getSex(), 1)
					+ activity.getResources().getString(R.string.lbl_user_weight_unit));
		}
	}

	/**
	 * Shows child number step of both the form frame and the bottom bar and hides the rest, so
	 * both layouts must keep one child per step in the same order. A step with no matching child
	 * hides everything.
	 */
	private void showStep(int step) {
		FrameLayout layout = (FrameLayout) findViewById(R.id.vw_create_plan1_frame);
		LinearLayout layoutBottom = (LinearLayout) findViewById(R.id.vw_create_bmi_plan_bottom);

		for (int i = 0; i < layout.getChildCount(); i++) {
			layout.getChildAt(i).setVisibility((i == step) ? View.VISIBLE : View.GONE);
		}

		for (int i = 0; i < layoutBottom.getChildCount(); i++) {
			layoutBottom.getChildAt(i).setVisibility((i == step) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Latest save task queued by savePlan.
	 */
	private CreateBMIPlanSaveTask saveTask;

	/**
	 * Copies the form into plan and queues the save task with the given id; a new TrainingPlan is
	 * made unless an existing plan is being edited. A missing plan name, or the alarm checked with
	 * no sports time chosen, stops with a toast before anything is queued, though by then some
	 * plan fields have already been overwritten.
	 */
	void savePlan(final long sportsPlanId) {
		if (plan == null || !editMode) {
			plan = new TrainingPlan();
		}

		final ExtSpinner selActivityLevel = (ExtSpinner) findViewById(R.id.selActivityLevel);
		final ExtSpinner selPlanPeriod = (ExtSpinner) findViewById(R.id.selPlanPeriod);
		final TextView txtCurrentWeight = (TextView) findViewById(R.id.txtCurrentWeight);
		final TextView txtGoalWeight = (TextView) findViewById(R.id.txtGoalWeight);
		final TextView txtDailySportsCalories = (TextView) findViewById(R.id.txtDailySportsCalories);
		final TextView txtSportsTime = (TextView) findViewById(R.id.txtSportsArrange);
		final TextView txtSportsMinutes = (TextView) findViewById(R.id.txtSportsMinutes);

		final CheckBox chkAlarm = (CheckBox) findViewById(R.id.chkUseAlarm);

		final TextView txtPlanName = (TextView) findViewById(R.id.txtPlanName);

		plan.setActivityLevel(Integer.parseInt(selActivityLevel.getSelectedValue()));
		if (txtPlanName.getText().length() == 0) {
			ToastUtil.showToastRes(CreateBMIPlanActivity.this,
					R.string.msg_please_input_plan_name);
			return;
		}
		plan.setPlanName(txtPlanName.getText().toString());

		final TextView txtBeginDate = (TextView) findViewById(R.id.txtBeginDate);
		// The pattern must match the text built below: the year, a dash, the begin text as shown
		// in step 1, then a time.
		SimpleDateFormat fmtDBShortDate = new SimpleDateFormat("yyyy-"
				+ getResources().getString(
						R.string.report_list_date_short_format2)
				+ " HH:mm:ss");

		Date beginDate = null;
		try {
			// The begin date text has no year, so the year of the stored begin date (or the
			// current year for a new plan) is prefixed to match the "yyyy-" pattern.
			Date yearSource = (editMode && plan.getBeginDate() != null) ? plan.getBeginDate()
					: new Date();
			beginDate = fmtDBShortDate.parse((yearSource.getYear() + 1900)
					+ "-" + txtBeginDate.getText().toString() + " 00:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Start is forced to midnight and, below, end to 23:59:59 of its day, so the plan covers
		// whole days.
		beginDate.setHours(0);
		beginDate.setMinutes(0);
		beginDate.setSeconds(0);

		int planPeriod = Integer.parseInt(selPlanPeriod.getSelectedValue());
		// The long cast keeps the millisecond product from overflowing int past 24 days; 30 days
		// gives 2,592,000,000 ms.
		Date endDate = new Date(beginDate.getTime() + (long) planPeriod * 24
				* 60 * 60 * 1000);
		endDate.setHours(23);
		endDate.setMinutes(59);
		endDate.setSeconds(59);

		plan.setBeginDate(beginDate);
		plan.setCreatedDate(new Date());

		// Weight and goal are parsed from the fields again, while the intake comes from
		// maxCalories and the sports calories from the rounded step-1 text.
		plan.setCurrentWeight(Float.parseFloat(txtCurrentWeight.getText().toString()));
		plan.setDailyEatCalories(maxCalories);
		plan.setDailySportsCalories(Float.parseFloat(txtDailySportsCalories.getText()
				.toString()));
		plan.setDays(planPeriod);
		plan.setEndDate(endDate);
		plan.setGoalWeight(Float.parseFloat(txtGoalWeight.getText().toString()));
		plan.setPlanType(getIntent().getExtras().getInt("planType"));
		plan.setUseAlarm(chkAlarm.isChecked() ? 1 : 0);
		// Both tags must be set before saving, because toString is called on them directly.
		plan.setSportsSetting(txtSportsTime.getTag().toString());
		plan.setMinutesSetting(txtSportsMinutes.getTag().toString());
		if (sportsTimeMinutes == 0 && chkAlarm.isChecked()) {
			ToastUtil.showToastRes(this, R.string.msg_please_select_sports_time);
			return;
		}
		plan.setAlarmTime(sportsTimeMinutes);
		if (alarmAudioUri != null && alarmAudioUri.length() > 0) {
			plan.setAlarmAudio(alarmAudioUri);
		}
		plan.setStatus(1);

		// stop alarm
		sendBroadcast(new Intent(getPackageName() + ".ClearAlarm"));

		// The user id from the check report is stored on the plan as a long.
		long weight = (long) CheckDataHolder.getInstance().getReport()
				.getUser().getId();
		plan.setUserId(weight);

		// The loading view stays until handleMessage receives a result and calls showContent.
		showTipRes(R.string.clouds_data_sync_saving);
		showLoading();

		// save plan
		saveTask = new CreateBMIPlanSaveTask(this, sportsPlanId);
		taskRunner.addPendingTask(saveTask);
		taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_save);
	}

	/**
	 * Handles task results by code: 1 after a save, 3 after the init load, 5 after the default
	 * load, and 2, 4 or 6 with a network error toast. Every branch restores the content view
	 * first, and returning true stops the Handler from handling the message itself.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			// saved OK
			showContent();

			// Alarms cleared before the save are set up again only on success, and RESULT_OK is
			// set before the confirmation dialog appears.
			sendBroadcast(new Intent(getPackageName() + ".InitAlarm"));
			setResult(Activity.RESULT_OK);

			showMessage(this.getResources().getString(
					R.string.sports_plan_saved),
					1, new CreateBMIPlanFinishCallback(this));
		} else if (msg.what == 3) {
			showContent();

			// load plan information
			this.initForm();
		} else if (msg.what == 2 || msg.what == 4) {
			showContent();
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);

		} else if (msg.what == 5) {
			showContent();

			// An existing plan with a positive id leads to a confirmation through PlanCallback;
			// otherwise the plan is saved straight away with id 0.
			if (plan != null && plan.getId() > 0) {
				showMessage(getResources().getString(
						R.string.msg_current_plan_found),
						3, new PlanCallback(this));
			} else {
				savePlan(0);
			}
		} else if (msg.what == 6) {
			showContent();

			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
		}
		return true;
	}

	/**
	 * Fills the form once the init data is loaded: plan name, activity levels, periods, height and
	 * weight, goal weight, plan details and the exercise heart rate range. Height and weight come
	 * first from intent extras, then in edit mode from the last body record with a positive
	 * weight, and last from dataMap only if both fields are still empty.
	 */
	private void initForm() {
		if (editMode) {
			TextView txtPlanName = (TextView) findViewById(R.id.txtPlanName);

			txtPlanName.setText(plan.getPlanName());
		}
		loadTemplates("normal");

		// initialize ctrlActivityLevel
		String[] ctrlActivityLevels = getResources().getStringArray(
				R.array.array_activity_level);
		String[] ctrlActivityLevelsFull = new String[ctrlActivityLevels.length];
		String[] ctrlActivityLevelsDesc = new String[ctrlActivityLevels.length];
		// Each entry is split at its first comma, the part before becoming the entry and the part
		// after its description, so "A,B" gives A and B. An entry with no comma makes substring(0,
		// -1) throw.
		for (int i = 0; i < ctrlActivityLevels.length; i++) {
			int index = ctrlActivityLevels[i].indexOf(',');
			ctrlActivityLevelsDesc[i] = ctrlActivityLevels[i]
					.substring(index + 1);
			ctrlActivityLevelsFull[i] = ctrlActivityLevels[i].substring(0,
					index);
		}

		ExtSpinner selActivityLevel = (ExtSpinner) findViewById(R.id.selActivityLevel);
		selActivityLevel
				.setEntries(ctrlActivityLevelsFull, ctrlActivityLevelsDesc);
		if (editMode) {
			selActivityLevel.selectValue("" + plan.getActivityLevel());
		}

		initPeriodSpinner();

		TextWatcher watcher = new BmiTextWatcher(this);

		TextView txtCurrentWeight = (TextView) findViewById(R.id.txtCurrentWeight);
		if (getIntent().getExtras().getFloat("weight") > 0) {
			txtCurrentWeight.setText(""
					+ getIntent().getExtras().getFloat("weight"));
		}
		txtCurrentWeight.addTextChangedListener(watcher);
		TextView txtUserHeight = (TextView) findViewById(R.id.txtUserHeight);
		if (getIntent().getExtras().getFloat("height") > 0) {
			txtUserHeight.setText(""
					+ getIntent().getExtras().getFloat("height"));
		}
		if (editMode) {
			List<UserSyncInfo> recHisBodyParams = (List<UserSyncInfo>) dataMap.get("body_params");
			// Walks back from the end of the list to the first record with a positive weight and
			// locks both fields to it. The loop has no other exit, so the list must hold such a
			// record.
			for (int hi = recHisBodyParams.size() - 1;; hi--) {
				UserSyncInfo recRealBodyParams = recHisBodyParams.get(hi);
				if (recRealBodyParams.getWeight() > 0) {
					// edit mode, use current weight/height
					txtCurrentWeight.setText(""
							+ recRealBodyParams.getWeight());
					txtUserHeight.setText(""
							+ recRealBodyParams.getHeight());
					txtUserHeight.setFocusable(false);
					txtCurrentWeight.setFocusable(false);

					break;
				}
			}
		}

		// Fallback used only when both fields are empty; if just one is filled, neither is
		// changed.
		if (txtCurrentWeight.getText().length() == 0
				&& txtUserHeight.getText().length() == 0) {
			UserSyncInfo recRealBodyParams = (UserSyncInfo) dataMap
					.get("user_weight_height");
			if (recRealBodyParams != null) {
				txtUserHeight.setText(ChartUtils.floatToString(recRealBodyParams
						.getHeight()));
				txtCurrentWeight.setText(ChartUtils.floatToString(recRealBodyParams
						.getWeight()));
			}
		}
		txtUserHeight.addTextChangedListener(watcher);
		// Called once by hand so the watcher runs on the values already in the fields, since
		// height text set before its listener was added did not trigger it.
		watcher.afterTextChanged(null);

		if (editMode) {
			TextView txtGoalWeight = (TextView) findViewById(R.id.txtGoalWeight);
			txtGoalWeight.setText("" + plan.getGoalWeight());
		}

		initPlanDetails();

		TextView txtSportsHeartRate = (TextView) findViewById(R.id.txtSportsHeartRate);
		CheckRecord report = CheckDataHolder.getInstance().getReport();
		int year = Calendar.getInstance().get(Calendar.YEAR)
				- report.getUser().getYearOfBirth() + 1;

		// The range is 60% to 80% of 220 minus age, truncated: age 31 gives 189, so 113~151.
		String minRate = String.valueOf((int) ((220 - year) * 0.6F));
		String maxRate = String.valueOf((int) (0.8F * (220 - year)));

		txtSportsHeartRate.setText(minRate+"~"+maxRate+this.getResources().getString(R.string.heart_rate_chi_unit));
	}

}
