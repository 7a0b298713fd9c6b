/*
 * Read-only access to the health tips SQLite file. It fetches every tip whose item matches any of
 * the given names and copies each row into a CheckNote. The caller closes the file when done.
 */
package cn.com.callador.pocket_health.mobi.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckNote;
import cn.com.callador.pocket_health.mobi.util.DatabaseFileLoader;

import java.util.ArrayList;
import java.util.List;

public final class HealthTipDatabase
{
	public HealthTipDatabase()
	{
		database = null;
		database = SQLiteDatabase.openOrCreateDatabase(DatabaseFileLoader.getHealthTipsPath(), null);
	}

	public final List queryTipsByItems(String items[])
	{
		List<CheckNote> list = new ArrayList<CheckNote>();
		String sql = "select * from health_tip where item in (";
		
		// Adds one placeholder for each name, separated by commas. For example, three names give
		// "in (?,?,?)", and the array itself is bound as the arguments, so the values are never
		// pasted into the SQL.
		for(int i = 0; i < items.length; i++)
			sql = (new StringBuilder(String.valueOf(sql))).
				append(i != 0 ? "," : "").
				append("?").
				toString();
		sql = (new StringBuilder(String.valueOf(sql))).
			append(")").
			toString();
		Cursor cursor = database.rawQuery(sql, items);
		
		// There is no ORDER BY, so rows come in the database's order. item goes to name,
		// is_default to kind, and tip to text.
		while(cursor.moveToNext()) 
		{
			CheckNote checknote = new CheckNote();
			checknote.setName(cursor.getString(cursor.getColumnIndex("item")));
			checknote.setKind(cursor.getInt(cursor.getColumnIndex("is_default")));
			checknote.setText(cursor.getString(cursor.getColumnIndex("tip")));
			list.add(checknote);
		}
		cursor.close();
		
		return list;
	}

	public final void close()
	{
		database.close();
	}

	private SQLiteDatabase database;
}
