/*
 * Saves CreateSportsPlanActivity's plan and then deletes the plan it replaces. This happens
 * locally through DatabaseHelper when the CheckDataHolder age is 0, or through sportsService
 * otherwise. handler2 gets 1 on success and 2 on any exception. Once the helper is created, the
 * inner finally closes it before either message is sent.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;

import java.util.Date;

/**
 * 保存用户计划
 */
final class CreateSportsPlanSaveTask implements Runnable {

    final CreateSportsPlanActivity activity;

    /**
     * Id of the plan being replaced; values of 0 or below skip the delete.
     */
    private long planId = 0L;
    public CreateSportsPlanSaveTask(CreateSportsPlanActivity activity, long planId) {
        this.activity = activity;
        this.planId = planId;
    }
	@Override
	public final void run() {
        try {
            boolean isTemp = CheckDataHolder
                    .getInstance().getAge() == 0;
            // 打开数据库连接
            DatabaseHelper db = new DatabaseHelper(activity);
            try {

            // 计划时间
            Date planDate = new Date();
            planDate.setHours(0);
            planDate.setMinutes(0);
            planDate.setSeconds(0);
            // Deleting only after the save means a failed save leaves the old plan untouched.
            if (isTemp) {
                db.saveSportsPlan(activity.plan);

                // delete old plan
                if (planId > 0) { db.deleteSportsPlan(planId); }
            } else {
                activity.sportsService.saveSportsPlan(activity.plan);

                // delete old plan
                if (planId > 0) {
                    // The remote delete needs the plan object, so the plan is fetched by id first.
                    TrainingPlan plan = activity.sportsService.querySportsPlan(planId);
                    activity.sportsService.deleteSportsPlan(plan);
                }
            }
            } finally {
                // 关闭数据库连接
                db.close();
            }
			activity.handler2.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			activity.handler2.sendEmptyMessage(2);
		}
	}
}
