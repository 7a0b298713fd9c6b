package cn.com.callador.pocket_health.mobi.db;

import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;

import java.util.Comparator;

/**
 * Sorts SportsSummary entries so that those with a non-empty note come first. Within each group,
 * entries are ordered by summary. Notes must be non-null.
 */
final class SportsComparator
implements Comparator
{

	SportsComparator(SportsDatabase sportsDatabase)
	{
		this.sportsDatabase = sportsDatabase;
	}

	@Override
	public final int compare(Object a, Object b)
	{
		SportsSummary sports1 = (SportsSummary)a;
		SportsSummary sports2 = (SportsSummary)b;
		// For example, a note of "1" against "" returns -1, so the first entry sorts earlier.
		if(sports1.getNote().length() > 0 &&
				sports2.getNote().length() == 0)
			return -1;
		if(sports1.getNote().length() == 0 &&
				sports2.getNote().length() > 0)
			return 1;
		else
			return sports1.getSummary().compareTo(sports2.getSummary());
	}

	final SportsDatabase sportsDatabase;
}
