/*
 * Read-only access to the testing item SQLite file. The constructor opens the file. Each query
 * reads a whole table in _id order and copies every row into a fresh model object: ColorVisionItem
 * for color vision rows and IntelligenceItem for intelligence rows. The caller must call close
 * after its queries; ColorVisionRepository does so right after loading.
 */
package cn.com.callador.pocket_health.mobi.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.callador.pocket_health.mobi.color_vision.model.ColorVisionItem;
import cn.com.callador.pocket_health.mobi.intelligence.model.IntelligenceItem;
import cn.com.callador.pocket_health.mobi.util.DatabaseFileLoader;

import java.util.ArrayList;
import java.util.List;

public final class ColorVisionDatabase
{
	public ColorVisionDatabase()
	{
		database = null;
		// openOrCreateDatabase makes an empty file if none exists, and a later query would then
		// fail on the missing table.
		database = SQLiteDatabase.openOrCreateDatabase(DatabaseFileLoader.getTestingItemPath(), null);
	}

	public final List queryColorVisionItems()
	{
		// Takes every column and every row of color_vision_item, sorted by _id.
		Cursor c = database.query(
				"color_vision_item", 
				null, 
				null, 
				null, 
				null, 
				null, 
				" _id");
		List<ColorVisionItem> list = new ArrayList<ColorVisionItem>();
		while(c.moveToNext()) 
		{
			ColorVisionItem t = new ColorVisionItem();
			t.setId(c.getInt(c.getColumnIndex("_id")));
			// The item_id, option and remark columns are read as strings, so each option is kept
			// with its remark.
			t.setItemId(c.getString(c.getColumnIndex("item_id")));
			t.setOptionA(c.getString(c.getColumnIndex("option_a")));
			t.setRemarkA(c.getString(c.getColumnIndex("remark_a")));
			t.setOptionB(c.getString(c.getColumnIndex("option_b")));
			t.setRemarkB(c.getString(c.getColumnIndex("remark_b")));
			t.setOptionC(c.getString(c.getColumnIndex("option_c")));
			t.setRemarkC(c.getString(c.getColumnIndex("remark_c")));
			t.setOptionD(c.getString(c.getColumnIndex("option_d")));
			t.setRemarkD(c.getString(c.getColumnIndex("remark_d")));
			list.add(t);
		}
		c.close();
		return list;
	}

	/**
	 * Same pattern for intelligence_item, with every column read as an int.
	 */
	public final List queryIntelligenceItems()
	{
		Cursor c = database.query(
				"intelligence_item", 
				null, 
				null, 
				null, 
				null, 
				null, 
				" _id");
		List<IntelligenceItem> list = new ArrayList<IntelligenceItem>();
		while(c.moveToNext()) 
		{
			IntelligenceItem i = new IntelligenceItem();
			i.setId(c.getInt(c.getColumnIndex("_id")));
			i.setItemId(c.getInt(c.getColumnIndex("item_id")));
			i.setOptionCount(c.getInt(c.getColumnIndex("option_count")));
			i.setRefKey(c.getInt(c.getColumnIndex("ref_key")));
			i.setKeyPosX(c.getInt(c.getColumnIndex("key_pos_x")));
			i.setKeyPosY(c.getInt(c.getColumnIndex("key_pos_y")));
			list.add(i);
		}
		c.close();
		return list;
	}

	/**
	 * The object cannot be queried after this call.
	 */
	public final void close()
	{
		database.close();
	}

	private SQLiteDatabase database;
}
