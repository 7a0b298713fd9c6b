/*
 * Picks the storage the same way as the other food tasks: the local DatabaseHelper when
 * CheckDataHolder's age is 0, otherwise SportsService with the user's remote id.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;

/**
 * Deletes the food plan named activity.planName of the sports plan in the intent, then reports through handler: 6 on
 * success, 1 on any exception.
 */
final class SaveFoodPlanTask
        implements Runnable {

	final FoodCalorieActivity activity;

	@Override
	public final void run() {
		try {
			boolean localMode = CheckDataHolder.getInstance().getAge() == 0;

			if (localMode) {
				DatabaseHelper dbHelper = new DatabaseHelper(
						activity.getApplicationContext());
				try {
					dbHelper.deleteFoodPlan(
							activity.getIntent().getLongExtra("sports_plan_id", 0),
							activity.planName);
				} finally {
					dbHelper.close();
				}
			} else {
				SportsService sportsService = new SportsService();
				sportsService.deleteFoodPlanByName(activity.getIntent()
						.getLongExtra("sports_plan_id", 0),
						CheckDataHolder.getInstance().getReport().getUser()
								.getRemoteUserId(), activity.planName);
			}

			// Clearing the cached list drops the deleted plan from dataMap before message 6 is
			// sent.
			activity.dataMap.put("food_plans", null);

			activity.handler.sendEmptyMessage(6);
		} catch (Exception e) {
			e.printStackTrace();
			activity.handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Only the package-visible byte constructor can be called from outside this class; its byte
	 * value is ignored.
	 */
	private SaveFoodPlanTask(FoodCalorieActivity foodcalorieactivity) {
		activity = foodcalorieactivity;
	}

	SaveFoodPlanTask(FoodCalorieActivity foodcalorieactivity, byte b) {
		this(foodcalorieactivity);
	}
}
