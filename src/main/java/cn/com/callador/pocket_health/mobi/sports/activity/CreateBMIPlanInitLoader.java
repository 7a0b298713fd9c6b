/*
 * Prepares CreateBMIPlanActivity's data before the plan form is shown. It reads the plan type and
 * edit flag from the intent extras and loads the plan when editing. It then stores the plan's
 * body-parameter records under "body_params" and the latest height and weight under
 * "user_weight_height" in dataMap. Each read uses the local DatabaseHelper when the
 * CheckDataHolder age is 0 and sportsService otherwise, and the same branch clears the user's food
 * plans or temporary food plans. messageHandler gets 3 on success and 4 on any exception.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;

import java.util.List;

/**
 * 加载计划内容
 */
final class CreateBMIPlanInitLoader implements Runnable {

    final CreateBMIPlanActivity activity;

    CreateBMIPlanInitLoader(CreateBMIPlanActivity activity) {
        this.activity = activity;
    }

    // 供同包类调用的构造方法
    CreateBMIPlanInitLoader(CreateBMIPlanActivity activity, byte unused) {
        this(activity);
    }

	@Override
	public final void run() {
		DatabaseHelper db = null;
		try {
            // If getExtras() returns null, this line throws and the failure is reported as message
            // 4.
            int planType = activity.getIntent().getExtras().getInt("planType");
            activity.editMode = activity.getIntent().getExtras().getBoolean("editSportsPlan");

            // 打开数据库连接
            db = new DatabaseHelper(activity.getApplicationContext());
            UserInfo user = CheckDataHolder.getInstance()
                    .getReport().getUser();
            // 如果是编辑模式，则根据指定的计划类型加载计划
            if (activity.editMode) {
                activity.loadPlan(planType);
            }
            final boolean isTemp = CheckDataHolder.getInstance()
                    .getAge() == 0;
            // editMode is recomputed from the plan: only a non-null plan with an id above 0 counts
            // as editing, so a requested edit that found no saved plan continues as a new plan.
            activity.editMode = activity.plan != null && activity.plan.getId() > 0;
            if (activity.editMode) {
                // 从本地数据库获取
                if (isTemp) {
                    // Local records are looked up by local user id and plan id; the server branch
                    // uses the remote user id with the same plan id.
                    List<UserSyncInfo> records = db.listUserHeightWeights(
                                user.getId(), activity.plan.getId());
                    activity.dataMap.put("body_params", records);
                } else {
                    List<UserSyncInfo> records = activity.sportsService
                            .queryUserBodyParamsByPlanId(
                                user.getRemoteUserId(), activity.plan.getId());
                    activity.dataMap.put("body_params", records);
                }
            }
            if (isTemp) {
                // 最近一次体检记录
                UserSyncInfo r = db.loadLatestUserHeightWeight(
                        user.getId());
                activity.dataMap.put("user_weight_height", r);

                // 清除用户的食物计划
                db.deleteFoodPlansByUser(user.getId());
            } else {
                // 用户最近一次体检记录
                UserSyncInfo r = activity.sportsService
                        .queryUserHeightAndWeight(user.getRemoteUserId());
                activity.dataMap.put("user_weight_height", r);

                // 清除临时计划
                activity.sportsService.deleteTempFoodPlans(user.getRemoteUserId());
            }

            // 关闭数据库连接
            db.close();
			activity.messageHandler.sendEmptyMessage(3);
		} catch (Exception e) {
			e.printStackTrace();
			if (db != null) {
				db.close();
			}
			activity.messageHandler.sendEmptyMessage(4);
		}
	}

}
