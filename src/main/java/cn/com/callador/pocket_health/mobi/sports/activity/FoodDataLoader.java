/*
 * Loads the food type list and the food plan templates off the calling thread and hands them to
 * FoodCalorieActivity. When CheckDataHolder's getAge() is 0, both lists come from a FoodDatabase;
 * otherwise they come from SportsService. The activity's handler then gets 2 on success or 1 on
 * any exception.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import java.util.List;

import cn.com.callador.pocket_health.mobi.db.FoodDatabase;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;

final class FoodDataLoader implements Runnable {
	final FoodCalorieActivity activity;	
    FoodDataLoader(FoodCalorieActivity activity) {
        this.activity = activity;
    }

    FoodDataLoader(FoodCalorieActivity activity, byte unused) {
        this(activity);
    }

    public final void run() {
        try {
            boolean localMode = CheckDataHolder.getInstance().getAge() == 0;
	        List foodTypes;
	        List foodTemplates;

	        if (localMode) {
                FoodDatabase foodDatabase = new FoodDatabase();
                foodTypes = foodDatabase.queryFoodTypes();
                foodTemplates = foodDatabase.queryPlanTemplates();
                foodDatabase.close();
	        } 
	        else {
                SportsService service = new SportsService();
                foodTypes = service.queryFoodTypes();
                foodTemplates = service.queryFoodPlanTemplates();
            }

            // Both lists are stored before message 2 is sent, so the handler can read both keys
            // from dataMap when it handles that message.
            activity.dataMap.put("food_types", foodTypes);
            activity.dataMap.put("food_temps", foodTemplates);
            activity.handler.sendEmptyMessage(2);
        } catch (Exception e) {
            e.printStackTrace();
            activity.handler.sendEmptyMessage(1);
        }
    }
}
