/*
 * Finds the user's current training plans and reports the lowest plan type among them to
 * SportsGuideSelectUserActivity's handler. Plans come from the local DatabaseHelper by local user
 * id when the CheckDataHolder age is 0, or from SportsService by remote user id otherwise. The
 * chosen type is also written back with CheckDataHolder.setSex. Success sends message 11 and any
 * exception sends 12, and the helper is closed in finally.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;

import java.util.List;

/**
 * 加载用户计划
 */
final class SelectUserPlanLoader implements Runnable {

    final SportsGuideSelectUserActivity activity;

    SelectUserPlanLoader(SportsGuideSelectUserActivity activity) {
        this.activity = activity;
    }

    // 供同包类调用的构造方法
    SelectUserPlanLoader(SportsGuideSelectUserActivity activity, byte unused) {
        this(activity);
    }

	@Override
	public final void run() {
        DatabaseHelper db = null;
        try {
            boolean isTemp = CheckDataHolder.getInstance().getAge() == 0;

            db = new DatabaseHelper(activity.getApplicationContext());
            // This default never goes into the bundle; only a type found in the plans is stored.
            int planType = 1;
            List<TrainingPlan> plans;
            if (isTemp) {
                plans = db.listSportsPlansByType(CheckDataHolder
                        .getInstance().getReport().getUser().getId());
            } else {
                // 加载用户运动计划
                plans = new SportsService()
                        .queryCurrentSportsPlans(CheckDataHolder
                                    .getInstance().getReport().getUser().getRemoteUserId(), "");
            }

            Message msg = Message.obtain();
            msg.what = 11;
            // With a null or empty list, or no plan typed 1 to 4, message 11 is still sent, with
            // an empty bundle and no "planType" key.
            Bundle bundle = new Bundle();
            //按sport类型循环，依序找到一个
            if (plans != null && plans.size() > 0) {
                // Types 1 to 4 are tried in order, and the first type any plan has wins. Plans of
                // types 3 and 2 give 2; the inner break together with the found flag stops both
                // loops.
                for (int j = 1; j <= 4; j++) {
                    boolean found = false;
                    for (TrainingPlan i : plans) {
                        if (i.getPlanType() == j) {
                            planType = j;
                            bundle.putInt("planType", planType);
                            // set value into single instance
                            CheckDataHolder.getInstance().setSex(planType);
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
            }
            msg.setData(bundle);
            activity.handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            activity.handler.sendEmptyMessage(12);
        } finally {
            if (db != null) {
                db.close();
            }
        }
	}
}
