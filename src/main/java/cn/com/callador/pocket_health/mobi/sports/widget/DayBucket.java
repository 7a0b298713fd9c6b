/*
 * Holds one day's merged data for SportsLineChart. summary keeps the summed progress values,
 * userRecord keeps the last weight and morning heart rate, and stats keeps the blood pressure sums
 * with their count. heartRateCount counts that day's progress records with a positive heart rate,
 * and extractValues divides the summed heart rate by it.
 */
package cn.com.callador.pocket_health.mobi.sports.widget;

import cn.com.callador.pocket_health.mobi.sports.model.ProgressRecord;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;

final class DayBucket
{
	final SportsLineChart chart;
	
	private ProgressRecord summary;
	private UserSyncInfo userRecord;
	/** 当日带心率的运动记录条数 */
	private int heartRateCount;
	private DayStats stats;
	
	private DayBucket(SportsLineChart sportslinechart)
	{
		chart = sportslinechart;
	}
	
	/**
	 * The byte argument is not read, and setData always passes 0.
	 */
	DayBucket(SportsLineChart sportslinechart, byte marker)
	{
		this(sportslinechart);
	}
	
    public final ProgressRecord getSummary()
    {
        return summary;
    }
	
	public final void setSummary(ProgressRecord summary)
	{
		this.summary = summary;
	}
	
	public final void setStats(DayStats daystats)
	{
		stats = daystats;
	}

	public final void setUserRecord(UserSyncInfo userRecord)
	{
		this.userRecord = userRecord;
	}
	
	public final UserSyncInfo getUserRecord()
	{
		return userRecord;
	}
	
	public final DayStats getStats()
	{
		return stats;
	}

	public final int getHeartRateCount()
	{
		return heartRateCount;
	}

	public final void setHeartRateCount(int heartRateCount)
	{
		this.heartRateCount = heartRateCount;
	}
}
