package cn.com.callador.pocket_health.mobi.sports.model;

import java.util.Date;

/**
 * 会话记录<br>
 * 
 * 
 */
public final class SessionRecord {
	/** 数据记录日期 */
	private Date date;
	/** 开始时间 */
	private long startTime;
	/** 结束时间 */
	private long endTime;
	/** 持续时间 */
	private long totalTime;
	/** 步数 */
	private int steps;
	/** 记录次数 */
	private int count;
	/** 卡路里 */
	private int calories;
	/** 待处理数 */
	private int pending;

	public final long getStartTime() {
		return startTime;
	}

	public final void setCount(int count) {
		this.count = count;
	}

	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public final void setDate(Date date) {
		this.date = date;
	}

	public final long getEndTime() {
		return endTime;
	}

	public final void setCalories(int calories) {
		this.calories = calories;
	}

	public final void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public final long getTotalTime() {
		return totalTime;
	}

	public final void setSteps(int steps) {
		this.steps = steps;
	}

	/**
	 * totalTime is stored on its own, not derived from startTime and endTime, so changing either
	 * time leaves it as it was.
	 */
	public final void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public final int getCount() {
		return count;
	}

	public final Date getDate() {
		return date;
	}

	public final int getPending() {
		return pending;
	}

	/**
	 * The only method that writes pending; it resets the count to zero, which is also its starting
	 * value.
	 */
	public final void clear() {
		this.pending = 0;
	}

	public final int getCalories() {
		return calories;
	}

	public final int getSteps() {
		return steps;
	}

}
