package cn.com.callador.pocket_health.mobi.db;

import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;

import java.util.Comparator;

/**
 * Sports with a non-empty note, from the flag column, sort first. Within each group they are
 * ordered by summary, from the py column, using String comparison.
 */
final class SportsComparator
implements Comparator
{

	SportsComparator(SportsDatabase sportsDatabase)
	{
		this.sportsDatabase = sportsDatabase;
	}

	@Override
	public final int compare(Object obj, Object obj1)
	{
		SportsSummary sportssummary = (SportsSummary)obj;
		SportsSummary sportssummary1 = (SportsSummary)obj1;
		if(sportssummary.getNote().length() > 0 &&
				sportssummary1.getNote().length() == 0)
			return -1;
		if(sportssummary.getNote().length() == 0 &&
				sportssummary1.getNote().length() > 0)
			return 1;
		else
			return sportssummary.getSummary().compareTo(sportssummary1.getSummary());
	}

	final SportsDatabase sportsDatabase;
}
