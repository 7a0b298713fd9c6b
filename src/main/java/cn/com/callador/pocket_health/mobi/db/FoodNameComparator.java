package cn.com.callador.pocket_health.mobi.db;

import cn.com.callador.pocket_health.mobi.sports.model.BodyMeasure;

import java.util.Comparator;

/**
 * Orders BodyMeasure foods by their unit string, which holds the py column. Both units must be
 * non-null. The database field plays no part in the comparison.
 */
final class FoodNameComparator
	implements Comparator
{

    FoodNameComparator(FoodDatabase database)
    {
        foodDatabase = database;
    }

    @Override
    public final int compare(Object a, Object b)
    {
        BodyMeasure food1 = (BodyMeasure)a;
        BodyMeasure food2 = (BodyMeasure)b;
        return food1.getUnit().compareTo(food2.getUnit());
    }

    final FoodDatabase foodDatabase;
}
