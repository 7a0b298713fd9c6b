/*
 * Holds one chart entry: the session record it belongs to, a group index, date, segment, label and
 * integer value. Setters fill the entry, and getters read back the date, label, value and record.
 */
package cn.com.callador.pocket_health.mobi.sports.widget;

import cn.com.callador.pocket_health.mobi.sports.model.SessionRecord;

import java.util.Date;

/**
 * 图表字段
 */
public final class ChartEntry
{
	/**
	 * Package-visible and has no setter; getRecord returns it as is, and it is null until
	 * something assigns it.
	 */
	SessionRecord record;
	private int groupIndex;
	private Date date;
	private int segment;
	private String label;
	private int value;
		
	public final SessionRecord getRecord()
	{
		return record;
	}
	
	public final void setGroupIndex(int groupIndex)
	{
		this.groupIndex = groupIndex;
	}

	public final void setLabel(String label)
	{
		this.label = label;
	}

	public final void setDate(Date date)
	{
		this.date = date;
	}

	public final Date getDate()
	{
		return date;
	}

	public final void setSegment(int segment)
	{
		this.segment = segment;
	}
	
	public final String getLabel()
	{
		return label;
	}

	public final void setValue(int value)
	{
		this.value = value;
	}
	
	public final int getValue()
	{
		return value;
	}
}
