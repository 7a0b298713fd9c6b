package cn.com.callador.pocket_health.mobi.db;

import cn.com.callador.pocket_health.mobi.sports.model.BodyMeasure;

import java.util.Comparator;

/**
 * Orders foods by the py value held in their unit field, using plain String comparison. The
 * database reference is never read.
 */
final class FoodNameComparator
	implements Comparator
{

    FoodNameComparator(FoodDatabase fooddatabase)
    {
        foodDatabase = fooddatabase;
    }

    @Override
    public final int compare(Object obj1, Object obj2)
    {
        BodyMeasure foodcalories = (BodyMeasure)obj1;
        BodyMeasure foodcalories1 = (BodyMeasure)obj2;
        return foodcalories.getUnit().compareTo(foodcalories1.getUnit());
    }

    final FoodDatabase foodDatabase;
}
