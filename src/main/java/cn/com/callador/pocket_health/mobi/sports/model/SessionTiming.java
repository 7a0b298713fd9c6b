/*
 * Holds one user's step settings: a record id, the owning user id, a step length in meters and a
 * step type. Fields start at zero, and each setter writes exactly one field.
 */
package cn.com.callador.pocket_health.mobi.sports.model;

/**
 * 会话计时信息<br>
 * 
 * 
 */

public final class SessionTiming {
	/** 设置ID */
	private long id;
	/** 用户ID */
	private long userId;
	/** 步长(米) */
	private float stepMeter;
	/** 步伐类型 */
	private int stepType;

	public final long getId() {
		return id;
	}

	/**
	 * Kept in meters as given; nothing here converts it or relates it to stepType.
	 */
	public final void setStepMeter(float stepMeter) {
		this.stepMeter = stepMeter;
	}

	public final void setStepType(int stepType) {
		this.stepType = stepType;
	}

	/**
	 * id and userId are plain longs stored with no check.
	 */
	public final void setId(long id) {
		this.id = id;
	}

	public final long getUserId() {
		return userId;
	}

	public final void setUserId(long userId) {
		this.userId = userId;
	}

	public final int getStepType() {
		return stepType;
	}

	public final float getStepMeter() {
		return stepMeter;
	}

}
