/*
 * Background job that gathers the data SportsGuideChartStep1 needs. It takes the current plans
 * from the activity's own loadPlan and loadRecords, then all plans of the user, and, when
 * activity.plan is set, that plan's sports records, details and body parameters. Data comes from
 * the local database when CheckDataHolder's age is zero and from sportsService otherwise. Results
 * are stored in dataMap under fixed keys, then message 1, or message 2 on any exception, tells the
 * handler to proceed; the finally block closes the helper.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import java.util.List;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

final class LoadPlansTask implements Runnable {
	private LoadPlansTask(SportsGuideChartStep1 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		DatabaseHelper dbHelper = null;
		try {
			List allPlans = null;
			List sportsRecords = null;
			List planDetails = null;
			List bodyParams = null;
			dbHelper = new DatabaseHelper(
					this.activity.getApplicationContext());
			boolean isLocal = CheckDataHolder.getInstance().getAge() == 0 ? true
					: false;
			// Current plans are stored before the local or remote queries run, so they are in
			// dataMap even if a later query throws.
			// 当前类型的计划（统计摘要要用）
			this.activity.loadPlan(CheckDataHolder.getInstance().getSex());
			List currentPlans = this.activity.loadRecords();
			this.activity.dataMap.put("all_cur_plans", currentPlans);
			UserInfo userInfo = CheckDataHolder.getInstance().getReport().getUser();
			if (isLocal) {
				allPlans = dbHelper.listSportsPlansByUser(userInfo.getId());
				// activity.plan is read only after loadPlan and loadRecords have run. When it is
				// null, the three plan-bound lists stay null and are still put into dataMap as
				// null values.
				if (this.activity.plan != null) {
					sportsRecords = dbHelper.listSportsRecords(userInfo, this.activity.plan.getBeginDate(),
							this.activity.plan.getEndDate());
					planDetails = dbHelper.listSportsPlanDetails(null, this.activity.plan.getId());
					bodyParams = dbHelper.listUserHeightWeights(userInfo.getId(),
							this.activity.plan.getId());
				}
			} else {
				allPlans = this.activity.sportsService.querySportsPlansByUserId(CheckDataHolder.getInstance()
						.getReport().getUser().getRemoteUserId());
				if (this.activity.plan != null) {
					sportsRecords = this.activity.sportsService.querySportsRecords(userInfo.getRemoteUserId(),
							this.activity.plan.getBeginDate(), this.activity.plan.getEndDate());
					planDetails = this.activity.sportsService.querySportsDetails(null,
							this.activity.plan.getId(), "");
					bodyParams = this.activity.sportsService.queryUserBodyParamsByPlanId(userInfo
							.getRemoteUserId(), this.activity.plan.getId());
				}
			}

			// All four keys are written together, so after message 1 each key exists even when its
			// value is null.
			this.activity.dataMap.put("all_plans", allPlans);
			this.activity.dataMap.put("sports_records", sportsRecords);
			this.activity.dataMap.put("plan_details", planDetails);
			this.activity.dataMap.put("body_params", bodyParams);
			this.activity.handler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			this.activity.handler.sendEmptyMessage(2);
		} finally {
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}

	// The byte parameter only tells this constructor apart from the private one.
	LoadPlansTask(SportsGuideChartStep1 activity,
			byte flag) {
		this(activity);
	}

	final SportsGuideChartStep1 activity;
}
