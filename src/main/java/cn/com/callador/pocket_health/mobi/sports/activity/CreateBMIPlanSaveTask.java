/*
 * Saves the BMI plan from CreateBMIPlanActivity together with two height and weight records, then
 * removes the plan it replaces. The height comes from the txtUserHeight text view and the weight
 * from plan.getCurrentWeight(). With a CheckDataHolder age of 0 everything goes to the local
 * DatabaseHelper under the local user id; otherwise it goes through sportsService under the remote
 * user id. messageHandler gets 1 on success and 2 on any exception, and the helper is closed in
 * finally either way.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Date;

/**
 * 保存用户计划
 */
final class CreateBMIPlanSaveTask implements Runnable {

    final CreateBMIPlanActivity activity;

    /**
     * Id of the plan being replaced; 0 or less means there is none to delete.
     */
    private long planId = 0L;
    public CreateBMIPlanSaveTask(CreateBMIPlanActivity activity, long planId) {
        this.activity = activity;
        this.planId = planId;
    }

	@Override
	public final void run() {
        DatabaseHelper db = null;
        try {
            boolean isTemp = CheckDataHolder
                    .getInstance().getAge() == 0;
            // 打开数据库连接
            db = new DatabaseHelper(activity);
            TextView txtUserHeight = (TextView) activity
                    .findViewById(R.id.txtUserHeight);

            UserSyncInfo userRecord = new UserSyncInfo();
            // Text that is not a number throws NumberFormatException here, so nothing is saved and
            // message 2 is sent.
            userRecord.setHeight(Float.parseFloat(txtUserHeight
                    .getText().toString()));
            userRecord.setWeight(activity.plan.getCurrentWeight());
            if (isTemp) {
                // 保存当天用户身体参数
                userRecord.setUserId(CheckDataHolder
                        .getInstance().getReport().getUser().getId());
                db.saveSportsPlan(activity.plan);

                // The first record is dated now; the same object is then saved a second time with
                // the plan's begin date.
                userRecord.setCheckDate(new Date());
                db.saveUserHeightWeight(userRecord);

                // 保存计划开始日期用户身体参数
                userRecord.setId(0L);
                userRecord.setCheckDate(activity.plan.getBeginDate());
                db.saveUserHeightWeight(userRecord);

                // 删除原计划
                if (planId > 0) { db.deleteSportsPlan(planId); }
            } else {
                // 保存计划
                userRecord.setUserId(CheckDataHolder
                        .getInstance().getReport().getUser().getRemoteUserId());
                activity.sportsService.saveSportsPlan(activity.plan);

                // 保存当天体检数据
                userRecord.setCheckDate(new Date());
                activity.sportsService.saveUserBodyParams(userRecord);

                // 保存计划开始日期用户身体参数
                userRecord.setId(0L);
                userRecord.setCheckDate(activity.plan.getBeginDate());
                activity.sportsService.saveUserBodyParams(userRecord);

                // 删除原计划
                if (planId > 0) {
                    // The server delete takes a plan object, so the old plan is first fetched by
                    // its id.
                    TrainingPlan plan = activity.sportsService.querySportsPlan(planId);
                    activity.sportsService.deleteSportsPlan(plan);
                }
            }
			activity.messageHandler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			activity.messageHandler.sendEmptyMessage(2);
		} finally {
            // 关闭数据库连接
            if (db != null) {
                db.close();
            }
		}
	}
}
