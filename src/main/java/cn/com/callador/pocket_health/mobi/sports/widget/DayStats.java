package cn.com.callador.pocket_health.mobi.sports.widget;

import cn.com.callador.pocket_health.mobi.bp.model.BpRecord;

/**
 * Per-day sums of systolic and diastolic readings, divided by level to get the daily mean.
 */
final class DayStats extends BpRecord
{
	final SportsLineChart chart;
	
	//当日血压记录条数
	private int level;
	
	private DayStats(SportsLineChart chart)
	{
		this.chart = chart;
	}
	
	DayStats(SportsLineChart chart, byte marker)
	{
		this(chart);
	}
	
	public final void setLevel(int level)
	{
		this.level = level;
	}
	
	public final int getLevel()
	{
		return level;
	}
}
