/*
 * Runnable task that prepares HaveSportsActivity for a session. It reads the target minutes and
 * calories from the intent (40 each by default) and loads the pace settings. For a positive plan
 * id it also loads the plan, the latest record and today's totals. It then derives the heart-rate
 * range from the user's age and the plan type, closes the database helper and sends handler
 * message 9, or message 10 if anything throws.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;

import java.util.Calendar;

final class LoadPlanDataTask
        implements Runnable {

	LoadPlanDataTask(HaveSportsActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		DatabaseHelper dbHelper = null;
		try {
			dbHelper = new DatabaseHelper(
					activity.getApplicationContext());

			long planId = activity.getIntent().getLongExtra("planId", -1);
			activity.targetMinutes = activity.getIntent().getIntExtra(
					"sportsMinutes", 40);
			activity.targetCalories = activity.getIntent().getIntExtra(
					"sportsCalorie", 40);

			HaveSportsActivity.loadPaceSettings(activity, dbHelper);
			activity.heartRateRange = new HeartRateRange(activity, (byte) 0);

			if (planId > 0) {
				if (CheckDataHolder.getInstance().getAge() == 0)
					activity.plan = dbHelper.findSportsPlanById(planId);
				else
					activity.plan = activity.sportsService
							.querySportsPlan(planId);

				activity.loadLatestRecord();
				CheckDataHolder.getInstance().setSex(
						activity.plan.getPlanType());
				// The three totals are copied in order into prevCalories, prevSeconds and
				// prevMixedSeconds.
				float[] calories_seconds = activity.sumTodayStats();
				activity.prevCalories = calories_seconds[0];
				activity.prevSeconds = calories_seconds[1];
				activity.prevMixedSeconds = calories_seconds[2];
			}

			// The report and its user must be present here; if either is missing, the call throws
			// and the task ends with message 10.
			CheckRecord checkRecord = CheckDataHolder.getInstance()
					.getReport();
			// The + 1 counts the current year.
			int age = Calendar.getInstance().get(Calendar.YEAR)
					- checkRecord.getUser().getYearOfBirth() + 1;
			// target heart rate zone as a share of (220 - age)
			int highRateA1 = (int) ((220 - age) * 0.8F);
			int lowRate1 = 0;

			// For age 35, 220 - age is 185. Plan type 1 gives a low rate of (int)(185 * 0.7) = 129
			// and any other type gives 111. Type 3 gives a high rate of 129 and any other type
			// gives 148.
			if (activity.plan != null && activity.plan.getId() > 0L
					&& activity.plan.getPlanType() == 1)
				lowRate1 = (int) ((220 - age) * 0.7F);
			else
				lowRate1 = (int) ((220 - age) * 0.6F);

			if (activity.plan != null && activity.plan.getId() > 0L
					&& activity.plan.getPlanType() == 3)
				highRateA1 = (int) ((220 - age) * 0.7F);
			else
				highRateA1 = (int) ((220 - age) * 0.8F);

			// The rates use the plan loaded by the lookup above.
			activity.heartRateRange.setLowRate(lowRate1);
			activity.heartRateRange.setHighRate(highRateA1);

			// Closed here on success; the catch closes it on failure.
			dbHelper.close();

			activity.handler.sendEmptyMessage(9);
		} catch (Exception e) {
			if (dbHelper != null)
				dbHelper.close();
			e.printStackTrace();
			activity.handler.sendEmptyMessage(10);
		}
	}

	final HaveSportsActivity activity;

	LoadPlanDataTask(HaveSportsActivity haveSportsActivity, byte b) {
		this(haveSportsActivity);
	}
}
