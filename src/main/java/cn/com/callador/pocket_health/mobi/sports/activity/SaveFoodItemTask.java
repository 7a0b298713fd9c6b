/*
 * Runnable task that saves a keyword and a note for the sports plan id in the intent extras. It
 * writes to the local database when CheckDataHolder's age is 0 and goes through SportsService
 * otherwise, then sends handler message 4. Any exception, including a missing report or user,
 * sends message 1.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;

final class SaveFoodItemTask implements Runnable {
	private String keyword;
	private String note;

	public SaveFoodItemTask(FoodCalorieActivity ac, String keyword, String note)
    {
        activity = ac;
        this.keyword = keyword;
        this.note = note;
    }

	@Override
	public final void run() {
		try {
			boolean localMode = CheckDataHolder.getInstance().getAge() == 0;

			if (localMode) {
				DatabaseHelper dbHelper = new DatabaseHelper(
						activity.getApplicationContext());
				try {
					// The local save uses the user's local id and the remote save uses the remote
					// user id; the helper is closed even if the save throws.
					dbHelper.saveFoodPlan(activity.getIntent().getExtras()
							.getLong("sports_plan_id"), CheckDataHolder.getInstance().getReport().getUser().getId(), keyword,
							note);
				} finally {
					dbHelper.close();
				}
			} else {
				SportsService sportsService = new SportsService();
				sportsService.saveFoodPlan(activity.getIntent().getExtras()
						.getLong("sports_plan_id"),
						CheckDataHolder.getInstance().getReport().getUser()
								.getRemoteUserId(), keyword, note);
			}

			activity.handler.sendEmptyMessage(4);
		} catch (Exception e) {
			e.printStackTrace();
			activity.handler.sendEmptyMessage(1);
		}
	}

	final FoodCalorieActivity activity;
}
