/*
 * Base for the sports screens: it holds the loaded plan, today's record and a shared data map. Its
 * loaders read from the local database or from the remote SportsService, depending on
 * CheckDataHolder's mode. Subclasses must call initHelpers before using handler or taskRunner, and
 * tasks queued on taskRunner start on a new thread when onResult gets action 8. Each loader does
 * nothing unless CheckDataHolder has a report with a user. It opens a DatabaseHelper and closes it
 * before returning, even when it takes the remote branch.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.os.Handler;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.model.ProgressRecord;
import cn.com.callador.pocket_health.mobi.sports.model.SessionRecord;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;
import cn.com.callador.pocket_health.mobi.system.activity.AudioActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class SportsGuideActivity extends AudioActivity implements
		Handler.Callback, TaskCallback {

	protected SportsService sportsService = new SportsService();
	/**
	 * Filled and read by subclasses; for example, the calendar screen reads its details and
	 * records lists from here.
	 */
	protected Map dataMap = new HashMap();

	protected NetworkPrompt taskRunner;
	protected Handler handler;

	protected TrainingPlan plan;
	protected SessionRecord todayRecord;

	@Override
	public final void onResult(int action) {
		// On action 8 it shows the loading view and starts the next pending task on a new thread;
		// any other action just brings back the content.
		if (action == 8) {
			showLoading();
			Runnable task = taskRunner.takeNextTask();
			new Thread(task).start();
		} else {
			showContent();
		}
	}

	@Override
	public final void runTask(Runnable r) {
		// Hands r to taskRunner instead of running it directly.
		taskRunner.runWhenNetworkReady(r);
	}

	@Override
	protected final void onAudioStart(String message) {
	}

	@Override
	protected final void onAudioEnd(String message) {
	}

	/**
	 * Sets plan from the latest local plan found by local user id, or from the service by remote
	 * user id. With no user, plan keeps its previous value.
	 */
	protected final void loadPlan(int planType) {
		if (CheckDataHolder.getInstance().getReport() != null
				&& CheckDataHolder.getInstance().getReport().getUser() != null) {
			// mode 0 reads from the local database, otherwise from the server
			boolean local = CheckDataHolder.getInstance().getAge() == 0;
			DatabaseHelper databaseHelper = new DatabaseHelper(
					SportsGuideActivity.this);
			UserInfo user = CheckDataHolder.getInstance().getReport().getUser();
			if (local) {
				plan = databaseHelper.findLatestSportsPlan(user.getId(),
						planType);
			} else {
				plan = sportsService.queryCurrentSportsPlan(user.getRemoteUserId(),
						planType);
			}
			databaseHelper.close();
		}
	}

	protected final void loadLatestRecord() {
		if (CheckDataHolder.getInstance().getReport() != null
				&& CheckDataHolder.getInstance().getReport().getUser() != null) {
			boolean local = CheckDataHolder.getInstance().getAge() == 0;
			DatabaseHelper databaseHelper = new DatabaseHelper(this);
			List sportsDetails;
			// A null plan is sent as id -1.
			if (local) {
				sportsDetails = databaseHelper.listSportsPlanDetails(
						new Date(), plan == null ? -1 : plan.getId());
			} else {
				sportsDetails = sportsService.querySportsDetails(new Date(),
						plan == null ? -1 : plan.getId(), "");
			}
			databaseHelper.close();
			// Only the first detail for today is kept, and an empty list leaves todayRecord
			// unchanged.
			if (sportsDetails.size() > 0) {
				todayRecord = (SessionRecord) sportsDetails.get(0);
			}
		}
	}

	/**
	 * Returns an empty list when there is no user, otherwise whatever the chosen source returns.
	 */
	protected final List loadRecords() {
		List records = new ArrayList();
		if (CheckDataHolder.getInstance().getReport() != null
				&& CheckDataHolder.getInstance().getReport().getUser() != null) {
			boolean local = CheckDataHolder.getInstance().getAge() == 0;
			DatabaseHelper databaseHelper = new DatabaseHelper(this);
			if (local) {
				records = databaseHelper
						.listSportsPlansByType(CheckDataHolder.getInstance()
								.getReport().getUser().getId());
			} else {
				records = sportsService.queryCurrentSportsPlans(
						CheckDataHolder.getInstance().getReport().getUser()
								.getRemoteUserId(), "");
			}
			databaseHelper.close();
		}
		return records;
	}

	protected final float[] sumTodayStats() {
		List records = new ArrayList();
		if (CheckDataHolder.getInstance().getReport() != null
				&& CheckDataHolder.getInstance().getReport().getUser() != null) {
			DatabaseHelper databaseHelper = new DatabaseHelper(
					SportsGuideActivity.this);
			// The window runs from 00:00:00 to 23:59:59 of the current day in local time.
			Date startTime = new Date();
			startTime.setHours(0);
			startTime.setMinutes(0);
			startTime.setSeconds(0);
			Date endTime = new Date();
			endTime.setHours(23);
			endTime.setMinutes(59);
			endTime.setSeconds(59);
			boolean local = CheckDataHolder.getInstance().getAge() == 0;
			UserInfo user = CheckDataHolder.getInstance().getReport().getUser();
			if (local) {
				records = databaseHelper.listSportsRecords(user, startTime,
						endTime);
			} else {
				records = sportsService.querySportsRecords(user.getRemoteUserId(),
						startTime, endTime);
			}
			databaseHelper.close();
		}

		// With no user the list stays empty and the result is {0, 0, 0}.
		if (records != null) {
			float sumDistance = 0;
			float sumDuration = 0;
			float sumSeconds = 0;
			// Index 0 sums getCalories, index 1 sums getOxygenSportsTime, and index 2 sums each
			// record's length in whole seconds; begin 10:00:00.000 and end 10:30:00.900 add 1800.
			for (Iterator iterator = records.iterator(); iterator.hasNext();) {
				ProgressRecord progressRecord = (ProgressRecord) iterator.next();
				sumDistance += progressRecord.getCalories();
				sumDuration += progressRecord.getOxygenSportsTime();
				sumSeconds += (progressRecord.getEndTime().getTime() - progressRecord.getBeginTime().getTime()) / 1000;
			}
			return new float[] { sumDistance, sumDuration, sumSeconds };
		}
		return new float[] { 0, 0 };
	}

	/**
	 * Must run before onResult, runTask or any message handling, because they all use these two
	 * fields.
	 */
	protected final void initHelpers() {
		handler = new Handler(this);
		taskRunner = new NetworkPrompt();
	}

}
