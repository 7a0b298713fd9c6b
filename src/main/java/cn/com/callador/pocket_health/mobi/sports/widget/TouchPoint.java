/*
 * Records one dot drawn by SportsLineChart.onDraw. It holds the pixel centre that findPoint
 * hit-tests against, the day timestamp and series index that become the chart's selection, and the
 * tooltip label.
 */
package cn.com.callador.pocket_health.mobi.sports.widget;

public final class TouchPoint
{
	final SportsLineChart chart;
	
	private float y;
	private float x;
	/**
	 * 0 for a single value or the systolic series, 1 for the diastolic series.
	 */
	private int index;
	private long time;
	private String label;
	
	public TouchPoint(SportsLineChart sportslinechart)
	{
		chart = sportslinechart;
	}
	
	public final float getX()
	{
		return x;
	}

	public final void setX(float x)
	{
		this.x = x;
	}

	public final void setIndex(int index)
	{
		this.index = index;
	}
	
	public final void setTime(long time)
	{
		this.time = time;
	}
	
	public final void setLabel(String label)
	{
		this.label = label;
	}

	public final float getY()
	{
		return y;
	}

	public final void setY(float y)
	{
		this.y = y;
	}

	public final String getLabel()
	{
		return label;
	}
	
	public final long getTime()
	{
		return time;
	}
	
	public final int getIndex()
	{
		return index;
	}
}
