/*
 * Read-only access to one of four vision test SQLite files, chosen by the type passed to the
 * constructor. The file gives matching test rows as Measurement objects and record tables as Range
 * objects.
 */
package cn.com.callador.pocket_health.mobi.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.callador.pocket_health.mobi.system.model.Measurement;
import cn.com.callador.pocket_health.mobi.system.model.Range;
import cn.com.callador.pocket_health.mobi.util.DatabaseFileLoader;

import java.util.ArrayList;
import java.util.List;

public final class VisionTestDatabase
{

	public VisionTestDatabase(int type)
	{
		database = null;
		// Types 43, 44, 45 and 46 select the first to fourth file. Any other value passes a null
		// path.
		database = SQLiteDatabase.openOrCreateDatabase(
				type == 43 ? DatabaseFileLoader.getVt01Path() :
					type == 44 ? DatabaseFileLoader.getVt02Path() :
						type == 45 ? DatabaseFileLoader.getVt03Path() : 
							type == 46 ? DatabaseFileLoader.getVt04Path() :
										null, 
										null);
	}

	public final List queryVisionTests(int index, float distance)
	{
		// Every argument is bound as a string. For example, index 2 and distance 1.0 become "2",
		// "0.75" and "1.25".
		String params[] = {
				index + "",
				(distance - 0.25F) + "",
				(distance + 0.25F) + ""
		};
		// Keeps rows whose st equals index and whose v lies within 0.25 of distance, both ends
		// included, in _id order.
		Cursor c = database.query("vt", null, "st=? and  v>=? and v<=?",
								params,
								null, null, " _id");
		List<Measurement> list = new ArrayList<Measurement>();
		while(c.moveToNext()) 
		{
			Measurement m = new Measurement();
			// t goes to ratio and v to value. The sample index is the one requested, not a column.
			m.setRatio(c.getFloat(c.getColumnIndex("t")));
			m.setSampleIndex(index);
			m.setValue(c.getFloat(c.getColumnIndex("v")));
			list.add(m);
		}
		c.close();
		return list;
	}

	public final List queryVisionRecords(boolean extended)
	{
		// extended reads table rt2, and otherwise rt. In both, r goes to min and st to max.
		Cursor c = database.query(extended ? "rt2" : "rt", null, null, null,
								null, null, " _id");
		List<Range> list = new ArrayList<Range>();
		while(c.moveToNext()) 
		{
			Range r = new Range();
			r.setMin(c.getInt(c.getColumnIndex("r")));
			r.setMax(c.getInt(c.getColumnIndex("st")));
			list.add(r);
		}
		c.close();
		return list;
	}

	public final void close()
	{
		database.close();
	}

	private SQLiteDatabase database;
}
