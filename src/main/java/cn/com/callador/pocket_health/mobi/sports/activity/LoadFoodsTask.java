/*
 * Runnable task that fetches the foods of one category, from FoodDatabase when CheckDataHolder's
 * age is 0 or from SportsService otherwise. It stores the list in the activity's dataMap under
 * "foods" and then sends handler message 3; any exception sends message 1.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.FoodDatabase;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;

import java.util.List;

final class LoadFoodsTask implements Runnable
{
    /**
     * The category code is passed unchanged to both the local query and the service query.
     */
    private int category;

	public LoadFoodsTask(FoodCalorieActivity ac, int category)
    {
        activity = ac;
        this.category = category;
    }

    public final void run()
    {
        try
        {
            List foods;

            boolean localMode = CheckDataHolder.getInstance().getAge() == 0;

            if(localMode)
            {
                FoodDatabase foodDatabase = new FoodDatabase();
                foods = foodDatabase.queryFoodsByType(category);
                foodDatabase.close();
            } else
            {
                SportsService sportsService = new SportsService();
                foods = sportsService.queryFoods(category);
            }

            activity.dataMap.put("foods", foods);
            activity.handler.sendEmptyMessage(3);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            activity.handler.sendEmptyMessage(1);
        }
    }

    final FoodCalorieActivity activity;
}
