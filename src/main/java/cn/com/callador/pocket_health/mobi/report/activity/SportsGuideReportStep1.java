/*
 * Runs the first step of a sports guide report. The user picks a user, optionally one of that
 * user's training plans, and a date range, then goes on to SportsGuideLineChartActivity. Picking a
 * user clears the plan spinner and queues a PlanQueryTask through NetworkPrompt, and onResult runs
 * that task on a new thread. The task's messages return to handleMessage, which rebuilds the plan
 * spinner or shows a network error. Picking a real plan hides the manual date rows, and on OK its
 * begin and end dates replace the typed ones.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.activity.SportsGuideLineChartActivity;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SportsGuideReportStep1 extends BaseActivity implements Handler.Callback,
    TaskCallback {

	/**
	 * One listener serves both date pickers; selectedDateButtonId records which button opened the
	 * current one.
	 */
	private DateSetListener dateSetListener = new DateSetListener(this);

	int selectedDateButtonId;

	private TextView beginDateText;

	private TextView endDateText;

	ExtSpinner userSpinner;

	ExtSpinner planSpinner;

	/**
	 * Created in setupViews with this activity as callback, so background messages are handled in
	 * handleMessage on the looper of the thread that ran setupViews.
	 */
	Handler handler;

	/**
	 * TrainingPlan list written by PlanQueryTask from another thread; it is null until the first
	 * query and again when no user is selected.
	 */
	List plans;

	/**
	 * Holds queued work: PlanSelectListener adds a PlanQueryTask and onResult takes the next task
	 * to run.
	 */
	NetworkPrompt taskRunner;

	/**
	 * Seeds the picker from the matching field's text as yyyy-MM-dd, or today if it does not
	 * parse. Date.getYear counts from 1900, so 125 becomes 2025; getMonth is zero-based, as
	 * DatePickerDialog expects.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Date beginDate = new Date();
		Dialog dialog = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		// Android calls onCreateDialog once per id and reuses that dialog afterwards, so a picker
		// is seeded from its field's text only the first time it opens.
		selectedDateButtonId = id;
		switch (id) {
		case R.id.btnBeginDate:
			try {
				beginDate = format.parse(beginDateText.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dialog = new DatePickerDialog(this, dateSetListener, beginDate
			    .getYear() + 1900, beginDate.getMonth(), beginDate.getDate());
			break;
		case R.id.btnEndDate:
			// Looks the end-date field up by id; it is the same txtEndDate view held in
			// endDateText.
			TextView txtEndDate = (TextView) findViewById(R.id.txtEndDate);
			try {
				beginDate = format.parse(txtEndDate.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dialog = new DatePickerDialog(this, dateSetListener, beginDate
			    .getYear() + 1900, beginDate.getMonth(), beginDate.getDate());
		}

		return dialog;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.sports_guide_report_step1;
	}

	@Override
	protected void fillReturnBundle(Bundle extras) {
	}

	@Override
	protected void setupViews() {
		handler = new Handler(this);
		taskRunner = new NetworkPrompt();
		userSpinner = (ExtSpinner) findViewById(R.id.selUser);

		planSpinner = (ExtSpinner) findViewById(R.id.selSportsPlan);
		beginDateText = (TextView) findViewById(R.id.txtBeginDate);
		endDateText = (TextView) findViewById(R.id.txtEndDate);

		DatabaseHelper db = new DatabaseHelper(this);

		List users = db.listUsers(new int[] { 1, 2, 3 });
		db.close();

		String userNames[] = new String[users.size()];
		String userIds[] = new String[users.size()];
		String extras[] = new String[users.size()];
		for (int i = 0; i < users.size(); i++) {
			userNames[i] = ((UserInfo) users.get(i)).getNickName();
			// When age is non-zero and the nickname differs from the login name, the label becomes
			// nickname(login); for example, nickname Tom with login tom01 shows Tom(tom01).
			if (CheckDataHolder.getInstance().getAge() != 0
			    && !(((UserInfo) users.get(i)).getNickName().equals(((UserInfo) users
			        .get(i)).getLoginName()))) {
				userNames[i] = userNames[i] + "("
				    + ((UserInfo) users.get(i)).getLoginName() + ")";
			}
			userIds[i] = "" + ((UserInfo) users.get(i)).getId();
			// Each extra is a newline followed by the user's remote id.
			extras[i] = "\n" + ((UserInfo) users.get(i)).getRemoteUserId();
		}

		userSpinner.setEntriesWithExtras(userIds, userNames, extras);
		// Picking a user runs PlanSelectListener, which resets the plan spinner and queues the
		// plan query.
		userSpinner.setOnItemSelectedListener(new PlanSelectListener(this));

		// A positive step value from the holder is matched against the user ids and preselects
		// that user.
		if (CheckDataHolder.getInstance().getStep() > 0) {
			userSpinner.selectValue("" + CheckDataHolder.getInstance().getStep());
		}

		// The default range runs from 30 days ago to today. MONTH is zero-based, so 1 is added,
		// and month and day are not zero-padded (March 5 becomes ...-3-5), which yyyy-MM-dd still
		// parses.
		Calendar calendar = Calendar.getInstance();
		endDateText.setText(calendar.get(Calendar.YEAR) + "-"
		    + (calendar.get(Calendar.MONTH) + 1) + "" + "-"
		    + calendar.get(Calendar.DAY_OF_MONTH));
		calendar.add(Calendar.DAY_OF_MONTH, -30);
		beginDateText.setText(calendar.get(Calendar.YEAR) + "-"
		    + (calendar.get(Calendar.MONTH) + 1) + "" + "-"
		    + calendar.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	protected void prepareExit() {

	}

	public void btnOK_onClick(View view) {
		// A user is required; without one a toast is shown and nothing else happens.
		if (userSpinner.getSelectedValue() == null
		    || userSpinner.getSelectedValue().length() == 0) {
			ToastUtil.showToastRes(this, R.string.lbl_report_please_select_user);
			return;
		}

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		// Position 0 is the custom-time entry. Any later position is a plan whose id is looked up
		// in plans, and whose dates overwrite both fields before validation.
		if (planSpinner.getSelectedItemPosition() > 0) {
			for (Iterator it = plans.iterator(); it.hasNext();) {
				TrainingPlan plan = (TrainingPlan) it.next();
				if (plan.getId() == Long.parseLong(planSpinner
				    .getSelectedValue())) {
					beginDateText.setText(format.format(plan.getBeginDate()));
					endDateText.setText(format.format(plan.getEndDate()));
					break;
				}
			}
		}

		// Both dates must parse as yyyy-MM-dd; the parsed values are discarded and the text is
		// passed on as shown.
		try {
			format.parse(beginDateText.getText().toString());
		} catch (ParseException e) {
			ToastUtil.showToastRes(SportsGuideReportStep1.this,
			    R.string.msg_begin_date_error);
			e.printStackTrace();
			return;
		}
		try {
			format.parse(endDateText.getText().toString());
		} catch (ParseException e) {
			ToastUtil.showToastRes(SportsGuideReportStep1.this,
			    R.string.msg_end_date_error);
			e.printStackTrace();
			return;
		}

		Bundle extras = new Bundle();
		// planId is -1 when the custom-time entry is selected.
		extras.putString("planId", planSpinner.getSelectedValue());
		extras.putString("beginDate", beginDateText.getText().toString());
		extras.putString("endDate", endDateText.getText().toString());

		DatabaseHelper dbHelper = new DatabaseHelper(this);
		UserInfo user = dbHelper.findUserById(Integer.parseInt(userSpinner
		    .getSelectedValue()));
		// The chart screen gets the user through a CheckRecord set as the holder's report, while
		// the plan id and dates travel in extras.
		CheckRecord record = new CheckRecord();
		record.setUser(user);
		CheckDataHolder.getInstance().setReport(record);
		dbHelper.close();
		navigate(SportsGuideLineChartActivity.class, extras, false);
	}

	public void btnSelectDate_onClick(View view) {
		// The button id doubles as the dialog id, which lets onCreateDialog tell the begin picker
		// from the end picker.
		selectedDateButtonId = view.getId();

		showDialog(view.getId());
	}

	/**
	 * Message 1 rebuilds the plan spinner with the custom entry first, then one entry per plan,
	 * labelled with its short begin date and name and valued by its id, so two plans give three
	 * entries. Message 2 only shows content and a network error toast.
	 */
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			// A null list, for example when no user is selected, becomes empty so that only the
			// custom entry is shown.
			if (this.plans == null) {
				this.plans = new ArrayList();
			}
			String[] planTime = new String[this.plans.size() + 1];
			String[] planStartTime = new String[this.plans.size() + 1];
			planTime[0] = getResources().getString(R.string.opt_custom_stat_time);
			planStartTime[0] = "" + -1;

			String[] rdtArray = getResources().getStringArray(R.array.array_plan_type);
			SimpleDateFormat sdf = new SimpleDateFormat(
			    getResources().getString(R.string.report_list_date_short_format2));
			for (int i = 0; i < this.plans.size(); i++) {
				TrainingPlan plan = (TrainingPlan) this.plans.get(i);
				planTime[i + 1] = sdf.format(plan.getBeginDate()) + ","
				    + plan.getPlanName();
				planStartTime[i + 1] = "" + plan.getId();
			}

			this.planSpinner.setEntries(planStartTime, planTime);
			// When plans exist, the first plan is preselected instead of the custom entry.
			if (this.plans.size() > 0) {
				this.planSpinner.setSelection(1);
			}
			// The plan listener is attached only after the new entries are in place.
			this.planSpinner.setOnItemSelectedListener(new UserSelectListener(this));

			showContent();
		} else if (msg.what == 2) {
			showContent();
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
		}

		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	/**
	 * Result 8 shows the loading view and starts the next queued task on a new thread; any other
	 * result shows content and a cancel toast.
	 */
	public void onResult(int result) {
		if (result == 8) {
			showLoading();
			Thread thread = new Thread(taskRunner.takeNextTask());
			thread.start();
		} else {
			showContent();
			ToastUtil.showToastRes(this, R.string.net_conn_prompt_cancel);
		}
	}

	public void runTask(Runnable task) {
		taskRunner.runWhenNetworkReady(task);
	}
}
