package cn.com.callador.pocket_health.mobi.sports.model;

import java.util.Date;

/**
 * 计数记录<br>
 * 
 * 
 */
public final class ProgressRecord {
	/** 开始时间 */
	private Date beginTime;
	/** 结束时间 */
	private Date endTime;
	/** 记录ID */
	private long id;
	/** 用户ID */
	private long userId;
	/** 有氧运动时长 */
	private long oxygenSportsTime;
	/** 运动秒数 */
	private long durationSeconds;
	/** 距离 */
	private float distance;
	/** 卡路里 */
	private float calories;
	/** 步数 */
	private int stepCount;
	/** 运动类型 */
	private int sportsType;
	/** 心率 */
	private int heartRate;
	/** 运动项目ID */
	private int sportsId;
	/** 得分 */
	private int score;

	public final long getId() {
		return id;
	}

	/**
	 * Distance, calories and oxygenSportsTime are stored independently; none is derived from the others, so
	 * callers must keep them consistent.
	 */
	public final void setCalories(float calories) {
		this.calories = calories;
	}

	public final void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}

	public final void setId(long id) {
		this.id = id;
	}

	/**
	 * Keeps the Date object itself, and getBeginTime and getEndTime return it without copying,
	 * so changes made by either side are shared.
	 */
	public final void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public final long getUserId() {
		return userId;
	}

	public final void setDistance(float distance) {
		this.distance = distance;
	}

	public final void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}

	public final void setUserId(long userId) {
		this.userId = userId;
	}

	public final void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public final Date getBeginTime() {
		return beginTime;
	}

	public final void setScore(int score) {
		this.score = score;
	}

	/**
	 * durationSeconds is stored as given; it is not derived from beginTime and endTime.
	 */
	public final void setDurationSeconds(long durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	public final Date getEndTime() {
		return endTime;
	}

	public final void setSportsId(int sportsId) {
		this.sportsId = sportsId;
	}

	public final void setOxygenSportsTime(long oxygenSportsTime) {
		this.oxygenSportsTime = oxygenSportsTime;
	}

	public final int getSportsType() {
		return sportsType;
	}

	public final float getCalories() {
		return calories;
	}

	public final int getStepCount() {
		return stepCount;
	}

	public final float getDistance() {
		return distance;
	}

	public final long getDurationSeconds() {
		return durationSeconds;
	}

	public final int getHeartRate() {
		return heartRate;
	}

	public final int getScore() {
		return score;
	}

	public final long getOxygenSportsTime() {
		return oxygenSportsTime;
	}

	public final int getSportsId() {
		return sportsId;
	}

}
