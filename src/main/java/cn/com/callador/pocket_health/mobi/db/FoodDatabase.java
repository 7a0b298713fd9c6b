/*
 * Read-only access to the food calories SQLite file. A private helper maps food_calories rows onto
 * BodyMeasure fields, and the food queries share it. Foods listed by type are sorted by the py
 * column through FoodNameComparator, while foods fetched by id keep the order the database
 * returns. Food types and plan templates are copied into NamedIndex and ExerciseCounters objects.
 */
package cn.com.callador.pocket_health.mobi.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.callador.pocket_health.mobi.sports.model.BodyMeasure;
import cn.com.callador.pocket_health.mobi.sports.model.ExerciseCounters;
import cn.com.callador.pocket_health.mobi.sports.model.NamedIndex;
import cn.com.callador.pocket_health.mobi.util.DatabaseFileLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FoodDatabase
{

	public FoodDatabase()
	{
		database = null;
		database = SQLiteDatabase.openOrCreateDatabase(DatabaseFileLoader.getFoodCaloriesPath(), null);
	}

	/**
	 * The fields are reused: _id goes to level, food_name to label, calories to weight, gram to
	 * height, and py to unit. unit is the sort key used later.
	 */
	private static void readFoodItem(Cursor c, BodyMeasure b)
	{
		b.setLevel(c.getInt(c.getColumnIndex("_id")));
		b.setLabel(c.getString(c.getColumnIndex("food_name")));
		b.setWeight(c.getFloat(c.getColumnIndex("calories")));
		b.setHeight(c.getFloat(c.getColumnIndex("gram")));
		b.setUnit(c.getString(c.getColumnIndex("py")));
	}

	public final List queryFoodsByType(int i)
	{
		String s = "select * from food_calories ";
		// A type of 0 or less returns every food, and a positive type adds a type_id filter.
		if(i > 0)
			s = (new StringBuilder(String.valueOf(s))).
					append(" where type_id=").
					append(i).
					toString();
		Cursor cursor = database.rawQuery(s, new String[0]);
		List<BodyMeasure> list = new ArrayList<BodyMeasure>();
		while(cursor.moveToNext()) 
		{
			BodyMeasure b = new BodyMeasure();
			readFoodItem(cursor, b);
			list.add(b);
		}
		
		cursor.close();
		// Sorting by unit, which holds py, orders the foods by that column, not by food_name.
		Collections.sort(list, new FoodNameComparator(this));
		return list;
	}

	public final List queryFoodsByIds(String s)
	{
		// s is pasted into the IN list as it stands, so it must be comma-separated ids, such as
		// "3,7,12".
		String s1 = (new StringBuilder("select * from food_calories where _id in (")).
				append(s).append(")").
				toString();
		
		Cursor cursor = database.rawQuery(s1, new String[0]);
		List<BodyMeasure> list = new ArrayList<BodyMeasure>();
		while(cursor.moveToNext()) 
		{
			BodyMeasure b = new BodyMeasure();
			readFoodItem(cursor, b);
			list.add(b);
		}
		cursor.close();
		return list;
	}

	public final void close()
	{
		database.close();
	}

	public final List queryFoodTypes()
	{
		Cursor c = database.rawQuery(
				"select * from food_type order by _id", 
				new String[0]);
		List<NamedIndex> list = new ArrayList<NamedIndex>();
		while(c.moveToNext()) 
		{
			NamedIndex n = new NamedIndex();
			n.setIndex(c.getInt(c.getColumnIndex("_id")));
			n.setName(c.getString(c.getColumnIndex("type_name")));
			list.add(n);
		}
		c.close();
		return list;
	}

	public final List queryPlanTemplates()
	{
		// Rows come back ordered by random_flag. The ExerciseCounters fields are reused: _id goes
		// to steps, random_flag to calories, food_id to duration, and gram to goal.
		Cursor cursor = database.rawQuery(
				"select * from food_plan_template order by random_flag",
				new String[0]);
		List<ExerciseCounters> list = new ArrayList<ExerciseCounters>();
		while(cursor.moveToNext()) 
		{
			ExerciseCounters e = new ExerciseCounters();
			e.setSteps(cursor.getInt(cursor.getColumnIndex("_id")));
			e.setCalories(cursor.getInt(cursor.getColumnIndex("random_flag")));
			e.setDuration(cursor.getInt(cursor.getColumnIndex("food_id")));
			e.setGoal(cursor.getInt(cursor.getColumnIndex("gram")));
			list.add(e);
		}
		cursor.close();
		return list;
	}

	private SQLiteDatabase database;
	
}
