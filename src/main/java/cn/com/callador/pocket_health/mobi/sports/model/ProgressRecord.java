package cn.com.callador.pocket_health.mobi.sports.model;

import java.util.Date;

/**
 * 计数记录<br>
 * 
 * 
 */
public final class ProgressRecord {
	/** 计划生成日期 */
	private Date planDate;
	/** 创建日期 */
	private Date createdDate;
	/** 开始时间 */
	private long startTime;
	/** 结束时间 */
	private long endTime;
	/** 持续时间 */
	private long totalTime;
	/** 更新时间 */
	private long lastTime;
	/** 速度 */
	private float speed;
	/** 距离 */
	private float distance;
	/** 步数 */
	private int steps;
	/** 记录次数 */
	private int count;
	/** 级别 */
	private int level;
	/** 测试排名 */
	private int rank;
	/** 得分 */
	private int score;

	public final long getStartTime() {
		return startTime;
	}

	/**
	 * Speed, distance and totalTime are stored independently; none is derived from the others, so
	 * callers must keep them consistent.
	 */
	public final void setDistance(float distance) {
		this.distance = distance;
	}

	public final void setSteps(int steps) {
		this.steps = steps;
	}

	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Keeps the Date object itself, and getPlanDate and getCreatedDate return it without copying,
	 * so changes made by either side are shared.
	 */
	public final void setPlanDate(Date planDate) {
		this.planDate = planDate;
	}

	public final long getEndTime() {
		return endTime;
	}

	public final void setSpeed(float speed) {
		this.speed = speed;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public final void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public final Date getPlanDate() {
		return planDate;
	}

	public final void setScore(int score) {
		this.score = score;
	}

	/**
	 * lastTime is a separate timestamp from endTime; setting one leaves the other unchanged.
	 */
	public final void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public final Date getCreatedDate() {
		return createdDate;
	}

	public final void setRank(int rank) {
		this.rank = rank;
	}

	public final void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public final int getCount() {
		return count;
	}

	public final float getDistance() {
		return distance;
	}

	public final int getSteps() {
		return steps;
	}

	public final float getSpeed() {
		return speed;
	}

	public final long getLastTime() {
		return lastTime;
	}

	public final int getLevel() {
		return level;
	}

	public final int getScore() {
		return score;
	}

	public final long getTotalTime() {
		return totalTime;
	}

	public final int getRank() {
		return rank;
	}

}
