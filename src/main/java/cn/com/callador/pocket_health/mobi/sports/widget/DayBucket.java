package cn.com.callador.pocket_health.mobi.sports.widget;

import cn.com.callador.pocket_health.mobi.sports.model.SportsProgress;
import cn.com.callador.pocket_health.mobi.user.model.UserRecord;

/**
 * Everything collected for one day: summed sports progress, the day's last user record and
 * blood-pressure totals. setData always fills all three parts.
 */
final class DayBucket
{
	final SportsLineChart chart;
	
	private SportsProgress summary;
	private UserRecord userRecord;
	private DayStats stats;
	
	private DayBucket(SportsLineChart sportslinechart)
	{
		chart = sportslinechart;
	}
	
	DayBucket(SportsLineChart sportslinechart, byte marker)
	{
		this(sportslinechart);
	}
	
    public final SportsProgress getSummary()
    {
        return summary;
    }
	
	public final void setSummary(SportsProgress summary)
	{
		this.summary = summary;
	}
	
	public final void setStats(DayStats daystats)
	{
		stats = daystats;
	}

	public final void setUserRecord(UserRecord userRecord)
	{
		this.userRecord = userRecord;
	}
	
	public final UserRecord getUserRecord()
	{
		return userRecord;
	}
	
	public final DayStats getStats()
	{
		return stats;
	}
}
