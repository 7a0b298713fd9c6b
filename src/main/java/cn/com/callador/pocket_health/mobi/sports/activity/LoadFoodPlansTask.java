/*
 * Runnable task that loads the food plans for the sports plan id in the activity's intent extras.
 * It reads them from the local database when CheckDataHolder's age is 0 and from SportsService
 * otherwise. The list is put into the activity's dataMap under "food_plans" before handler message
 * 5 is sent, so the handler can read it. Any exception sends message 1 instead.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;

import java.util.List;

final class LoadFoodPlansTask
        implements Runnable {

	final FoodCalorieActivity activity;

	@Override
	public final void run() {
		try {
			List foodPlans;
			boolean localMode = CheckDataHolder.getInstance().getAge() == 0;

			if (localMode) {
				DatabaseHelper dbHelper = new DatabaseHelper(
						activity.getApplicationContext());
				// Falls back to -1 when there is no report or user. The local lookup passes the
				// user's local id and the remote lookup passes the remote user id.
				int gender = CheckDataHolder.getInstance().getReport() == null
						|| CheckDataHolder.getInstance().getReport().getUser() == null ? -1
						: CheckDataHolder.getInstance().getReport().getUser()
								.getId();
				try {
					foodPlans = dbHelper.listFoodPlans(activity.getIntent()
							.getExtras().getLong("sports_plan_id"), gender);
				} finally {
					dbHelper.close();
				}
			} else {
				SportsService sportsService = new SportsService();
				long userId = CheckDataHolder.getInstance().getReport() == null
						|| CheckDataHolder.getInstance().getReport().getUser() == null ? -1
						: CheckDataHolder.getInstance().getReport().getUser()
								.getRemoteUserId();
				foodPlans = sportsService.queryFoodPlanMap(activity.getIntent()
						.getExtras().getLong("sports_plan_id"), userId);
			}

			activity.dataMap.put("food_plans", foodPlans);

			activity.handler.sendEmptyMessage(5);
		} catch (Exception e) {
			e.printStackTrace();
			activity.handler.sendEmptyMessage(1);
		}
	}

	LoadFoodPlansTask(FoodCalorieActivity foodcalorieactivity) {
		activity = foodcalorieactivity;
	}

	LoadFoodPlansTask(FoodCalorieActivity foodcalorieactivity, byte b) {
		this(foodcalorieactivity);
	}
}
