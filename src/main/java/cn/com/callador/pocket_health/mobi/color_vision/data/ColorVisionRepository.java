/*
 * Process-wide holder of color vision test items. It reads every item from the database once, when
 * the class loads, and closes the database right away. shuffleItems or setItems decides the
 * current test list, which getItems returns.
 */
package cn.com.callador.pocket_health.mobi.color_vision.data;

import cn.com.callador.pocket_health.mobi.color_vision.model.ColorVisionItem;
import cn.com.callador.pocket_health.mobi.db.ColorVisionDatabase;

import java.util.ArrayList;
import java.util.List;

public final class ColorVisionRepository
{

	private ColorVisionRepository()
	{
		ColorVisionDatabase colorVisionDatabase = new ColorVisionDatabase();
		allItems = colorVisionDatabase.queryColorVisionItems();
		colorVisionDatabase.close();
	}

	public static ColorVisionRepository getInstance()
	{
		return instance;
	}

	/**
	 * This is null until shuffleItems or setItems has been called.
	 */
	public final List getItems()
	{
		return items;
	}

	public final void setItems(List list)
	{
		items = list;
	}

	/**
	 * Draws 14 distinct items at random from a copy of allItems, so there must be at least 14, or
	 * remove fails on an empty list.
	 */
	public final void shuffleItems()
	{
		List list = new ArrayList();
		list.addAll(allItems);
		items = new ArrayList();
		for (int i = 0; i < 14; i++)
		{
			// The index falls in [0, size). For example, with size 20 and random 0.5, 32768 % 20
			// gives index 8.
			int j = (int)((65536D * Math.random()) % (double)list.size());
			ColorVisionItem item = (ColorVisionItem)list.remove(j);
			items.add(item);
		}

	}

	private static ColorVisionRepository instance = new ColorVisionRepository();
	private List allItems;
	private List items;

}
