package cn.com.callador.pocket_health.mobi.sports.widget;

import cn.com.callador.pocket_health.mobi.bp.model.Record;

/**
 * Per-day sums of systolic and diastolic readings, divided by level (当日血压记录条数) to get the daily mean.
 */
final class DayStats extends Record
{
	final SportsLineChart chart;
	
	private DayStats(SportsLineChart chart)
	{
		this.chart = chart;
	}
	
	DayStats(SportsLineChart chart, byte marker)
	{
		this(chart);
	}
}
