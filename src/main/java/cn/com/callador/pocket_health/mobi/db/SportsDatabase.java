package cn.com.callador.pocket_health.mobi.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;
import cn.com.callador.pocket_health.mobi.util.DatabaseFileLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SportsDatabase
{

	public SportsDatabase()
	{
		database = null;
		database = SQLiteDatabase.openOrCreateDatabase(DatabaseFileLoader.getSportsPath(), null);
	}

	public final void close()
	{
		database.close();
	}

	/**
	 * Reads every sport. sports_name goes to name, calorie to rate, flag to note, _id to id,
	 * minutes to level, weight to weight, and py to summary. The list is then sorted by
	 * SportsComparator.
	 */
	public final List querySports()
	{
		List<SportsSummary> list = new ArrayList<SportsSummary>();
		Cursor cursor = database.rawQuery("select * from sports", null);
		while(cursor.moveToNext()) 
		{
			SportsSummary sportssummary = new SportsSummary();
			sportssummary.setName(cursor.getString(cursor.getColumnIndex("sports_name")));
			sportssummary.setRate(cursor.getFloat(cursor.getColumnIndex("calorie")));
			sportssummary.setNote(cursor.getString(cursor.getColumnIndex("flag")));
			sportssummary.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			sportssummary.setLevel(cursor.getInt(cursor.getColumnIndex("minutes")));
			sportssummary.setWeight(cursor.getFloat(cursor.getColumnIndex("weight")));
			sportssummary.setSummary(cursor.getString(cursor.getColumnIndex("py")));
			list.add(sportssummary);
		}
		cursor.close();
		Collections.sort(list, new SportsComparator(this));
		return list;
	}

	private SQLiteDatabase database;
}
