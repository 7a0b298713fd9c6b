/*
 * Loads the exercise summary for SportsGuideMainActivity's plan type into its planData and signals
 * uiHandler with 1 on success or 2 on any exception. The request parameters carry both user ids,
 * the plan type and heart-rate bounds computed from the user's age. When the CheckDataHolder age
 * is 0 they go to the local DatabaseHelper's loadSportsPlanSummary. Otherwise they are posted to
 * the querySportsSummary action under the configured web_url through the inherited ServerApi.post.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 运动指导 - 加载运动汇总
 */
final class SportsSummaryLoader extends ServerApi implements Runnable {

    final SportsGuideMainActivity activity;

    SportsSummaryLoader(SportsGuideMainActivity activity) {
        this.activity = activity;
    }

    // 供同包类调用的构造方法
    SportsSummaryLoader(SportsGuideMainActivity activity, byte unused) {
        this(activity);
    }

	@Override
	@SuppressWarnings("unchecked")
	public final void run() {
		boolean isTemp = CheckDataHolder.getInstance().getAge() == 0;
		String urlStr = activity.getResources().getString(R.string.web_url) + "/mobiSports.action?method=querySportsSummary";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("remoteUserId", CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
		params.put("localUserId", CheckDataHolder.getInstance().getReport().getUser()
                .getId());
		params.put("planType", activity.planType);
		// 计算体检用户心率值（上、下）限制
		CheckRecord userReport = CheckDataHolder.getInstance().getReport();
        // The birth year counts as 1, so a user born 39 years before the current year gets an age
        // of 40, giving 220 - 40 = 180.
        int age = Calendar.getInstance().get(Calendar.YEAR)
                - userReport.getUser().getYearOfBirth() + 1;
        // 上限以本人年龄的80%计算
        final int limit80 = (int) (0.8f * (220 - age));
        // 下限：计划类型1按70%计算，其余按60%计算
        final int limit70 = activity.planType == 1 ?
                        (int) (0.7f * (220 - age))
                        : (int) (0.6f * (220 - age));
        // 计划类型3的上限按70%计算
        params.put("limitUp", activity.planType == 3 ? (int) ((220 - age) * 0.7f)
                : limit80);
        params.put("limitDown", limit70);
		try {
			if (isTemp) {
				DatabaseHelper db = new DatabaseHelper(activity.getApplicationContext());
				try {
					activity.planData = db.loadSportsPlanSummary(params);
				} finally {
					db.close();
				}
			} else {
				// The unchecked cast expects post to return a Map; any other type throws and is
				// reported as message 2.
				activity.planData = (Map) post(urlStr, params);
			}

			activity.uiHandler.sendEmptyMessage(1);
		} catch(Exception e) {
			e.printStackTrace();
			activity.uiHandler.sendEmptyMessage(2);
		}
	}
}
