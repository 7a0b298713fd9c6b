/*
 * Takes height, current weight, goal weight, activity level and plan period and returns the
 * computed plan figures to the caller as a JSON string, saving nothing itself. setupViews fills
 * the spinners, attaches the weight watchers and queues a loader through its own NetworkPrompt.
 * onResult and runTask connect that prompt to worker threads, and handleMessage prefills height
 * and weight from userRecord when message 1 arrives. btnCreatePlan_onClick applies the same checks
 * as the full plan screen, sets RESULT_OK and leaves through the back action.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.metric.jni.NativeFilter;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsPlanCalculator;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.JsonMapper;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class CreateBMIPlanFastActivity extends BaseActivity implements
		Handler.Callback, TaskCallback {

	Handler messageHandler;

	/**
	 * Queue of network-dependent tasks, created in setupViews; onResult and runTask rely on
	 * setupViews having run with a report present.
	 */
	private NetworkPrompt netTask;

	// shows the normal weight range for the entered height
	static void updateWeightRange(CreateBMIPlanFastActivity activity) {
		TextView txtCurrentWeight = (TextView) activity.findViewById(R.id.txtCurrentWeight);
		TextView txtUserHeight = (TextView) activity.findViewById(R.id.txtUserHeight);
		// Acts only with both fields non-empty, a height in (0, 300) and a weight in (0, 200); any
		// other input, including text that does not parse, changes nothing.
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
			txtWeightRange.setText(String.valueOf(calculator.c(height, user.getSex(), 0))
					+ "~" + calculator.c(height, user.getSex(), 1)
					+ activity.getResources().getString(R.string.lbl_user_weight_unit));
		}
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.sports_guide_create_bmi_plan_fast;
	}

	@Override
	public final void onResult(int state) {
		// State 8 shows the loading view and runs the next pending task on a new thread; any other
		// state only restores the content.
		if (state == 8) {
			this.showLoading();
			Thread th = new Thread(netTask.takeNextTask());
			th.start();
		} else {
			this.showContent();
		}
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {

	}

	@Override
	public final void runTask(Runnable task) {
		// Uses netTask, so this also depends on setupViews having created it.
		netTask.runWhenNetworkReady(task);
	}

	@Override
	protected final void setupViews() {
		// Without a report user nothing is set up, including netTask and the handler.
		if (CheckDataHolder.getInstance().getReport() == null
				|| CheckDataHolder.getInstance().getReport().getUser() == null) {
		} else {
			ExtSpinner selActivityLevel = (ExtSpinner) findViewById(R.id.selActivityLevel);
			selActivityLevel.setEntriesFromResource(R.array.array_activity_level);
			ExtSpinner selPlanPeriod = (ExtSpinner) findViewById(R.id.selPlanPeriod);
			selPlanPeriod.setEntriesFromResource(R.array.plan_period_1);

			// One watcher serves both fields, so a change to either one triggers it.
			FastBMIWeightWatcher watcher = new FastBMIWeightWatcher(this);
			TextView txtCurrentWeight = (TextView) findViewById(R.id.txtCurrentWeight);
			txtCurrentWeight.addTextChangedListener(watcher);
			TextView txtUserHeight = (TextView) findViewById(R.id.txtUserHeight);
			txtUserHeight.addTextChangedListener(watcher);

			messageHandler = new Handler(this);
			netTask = new NetworkPrompt();

			netTask.addPendingTask(new CreateBMIPlanFastLoader(this));
			netTask.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		}
	}

	@Override
	protected final void prepareExit() {

	}

	/**
	 * Checks input the same way as step 0 of the full plan screen, then returns activity level,
	 * height, both weights, both daily calorie figures and days as JSON under the params extra.
	 */
	public void btnCreatePlan_onClick(View v) {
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

		if (Float.parseFloat(txtGoalWeight.getText().toString()) <= 20) {
			ToastUtil.showToastRes(this, R.string.msg_goal_weight_input_error);
			return;
		}

		ExtSpinner selPlanPeriod = (ExtSpinner) findViewById(R.id.selPlanPeriod);
		// Weekly loss, as in the full screen: current 70, goal 67 and 21 days give 3 / 3 = 1,
		// which passes, while 7 days give 3, which is rejected.
		float week_weight_goal = (Float.parseFloat(txtCurrentWeight.getText()
				.toString()) - Float.parseFloat(txtGoalWeight.getText()
				.toString()))
				/ (Float.parseFloat(selPlanPeriod.getSelectedValue()) / 7);
		if (week_weight_goal < 0) {
			ToastUtil.showToastRes(this,
					R.string.msg_goal_weight_less_then_cur);
			return;
		} else if (week_weight_goal > 1) {
			// The first period value giving a loss in (0, 1] is selected and added to the message,
			// which is shown with CreateBMIPlanFastConfirmCallback; nothing is returned to the
			// caller yet.
			String[] planPeriodKeys = selPlanPeriod.getValues();

			String msgPlanPeriod = this.getResources().getString(
					R.string.msg_week_goal_weight_less_1);
			for (int ri = 0; ri < planPeriodKeys.length; ri++) {
				week_weight_goal = (Float.parseFloat(txtCurrentWeight.getText()
						.toString()) - Float.parseFloat(txtGoalWeight.getText()
						.toString()))
						/ (Float.parseFloat(planPeriodKeys[ri]) / 7);
				if (week_weight_goal > 0 && week_weight_goal <= 1) {
					selPlanPeriod.setSelection(ri);

					msgPlanPeriod += "\n"
							+ this.getResources().getString(
									R.string.msg_week_goal_weight_suggested)
							+ selPlanPeriod.getEntries()[ri];
					break;
				}
			}

			this.showMessage(msgPlanPeriod, 1,
					new CreateBMIPlanFastConfirmCallback(this));
			return;
		}

		UserInfo user = CheckDataHolder.getInstance().getReport().getUser();
		int year = Calendar.getInstance().get(Calendar.YEAR) - user.getYearOfBirth() + 1;

		ExtSpinner selActivityLevel = (ExtSpinner) findViewById(R.id.selActivityLevel);
		float[] figures = SportsPlanCalculator.computeSportsPlan(user.getSex(),
				year, Float.parseFloat(txtUserHeight.getText().toString()),
				Float.parseFloat(txtCurrentWeight.getText().toString()),
				Integer.parseInt(selActivityLevel.getSelectedValue()),
				Float.parseFloat(txtGoalWeight.getText().toString()),
				Integer.parseInt(selPlanPeriod.getSelectedValue()));

		Intent intent = new Intent();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("activityLevel",
				Integer.parseInt(selActivityLevel.getSelectedValue()));
		params.put("currentWeight",
				Float.parseFloat(txtCurrentWeight.getText().toString()));
		params.put("currentHeight",
				Float.parseFloat(txtUserHeight.getText().toString()));
		params.put("dailyEatCalories", figures[0]);
		params.put("dailySportsCalories", figures[1]);
		params.put("goalWeight",
				Float.parseFloat(txtGoalWeight.getText().toString()));
		// days is stored as a Long, unlike the activity level, which is put in as an Integer.
		params.put("days", Long.parseLong(selPlanPeriod.getSelectedValue()));
		try {
			// If JSON conversion fails, the result intent carries no params extra but RESULT_OK is
			// still set.
			intent.putExtra("params", JsonMapper.toJson(params));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setResult(Activity.RESULT_OK, intent);

		super.btnBack_onClick(null);
	}

	/**
	 * Only code 1 is handled: it shows the content and copies userRecord's positive height and
	 * weight into the fields, which fires the attached watchers. Returning false lets the Handler
	 * handle the message as well.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		if (msg.what == 1) {
			this.showContent();
			if (userRecord != null) {
				if (userRecord.getHeight() > 0) {
					TextView txtUserHeight = (TextView) findViewById(R.id.txtUserHeight);
					txtUserHeight
							.setText(ChartUtils.floatToString(userRecord.getHeight()));
				}

				if (userRecord.getWeight() > 0) {
					TextView txtCurrentWeight = (TextView) findViewById(R.id.txtCurrentWeight);
					txtCurrentWeight.setText(ChartUtils.floatToString(userRecord.getWeight()));
				}
			}
		}
		return false;
	}

	/**
	 * Body record read on message 1; null leaves both fields untouched.
	 */
	UserSyncInfo userRecord;

}
