package cn.com.callador.pocket_health.mobi.sports.model;

import java.util.Date;

/**
 * 会话记录<br>
 * 
 * 
 */
public final class SessionRecord {
	/** 执行日期 */
	private Date executeDate;
	/** 明细ID */
	private long id;
	/** 用户ID */
	private long userId;
	/** 计划ID */
	private long planId;
	/** 运动分钟数 */
	private int minutes;
	/** 第几天 */
	private int dayIndex;
	/** 运动项目ID */
	private int sportsId;
	/** 状态 */
	private int status;

	public final long getId() {
		return id;
	}

	public final void setDayIndex(int dayIndex) {
		this.dayIndex = dayIndex;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final void setExecuteDate(Date executeDate) {
		this.executeDate = executeDate;
	}

	public final long getUserId() {
		return userId;
	}

	public final void setSportsId(int sportsId) {
		this.sportsId = sportsId;
	}

	public final void setUserId(long userId) {
		this.userId = userId;
	}

	public final long getPlanId() {
		return planId;
	}

	public final void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	/**
	 * planId is stored as given, with no check against any plan.
	 */
	public final void setPlanId(long planId) {
		this.planId = planId;
	}

	public final int getDayIndex() {
		return dayIndex;
	}

	public final Date getExecuteDate() {
		return executeDate;
	}

	public final int getStatus() {
		return status;
	}

	/**
	 * The only method that writes status; it resets it to zero, which is also its starting value.
	 */
	public final void initDefaults() {
		this.status = 0;
	}

	public final int getSportsId() {
		return sportsId;
	}

	public final int getMinutes() {
		return minutes;
	}

}
