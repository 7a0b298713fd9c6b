package cn.com.callador.pocket_health.mobi.sports.model;

/**
 * 会话计时信息<br>
 * 
 * 
 */

public final class SessionTiming {
	/** 开始时间 */
	private long startTime;
	/** 结束用时间 */
	private long endTime;
	/** 单位配速 */
	private float pace;
	/** 圈数 */
	private int laps;

	public final long getStartTime() {
		return startTime;
	}

	public final void setPace(float pace) {
		this.pace = pace;
	}

	public final void setLaps(int laps) {
		this.laps = laps;
	}

	/**
	 * Start and end times are plain longs with no ordering check, so callers must keep endTime not
	 * before startTime when deriving a duration.
	 */
	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public final long getEndTime() {
		return endTime;
	}

	public final void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public final int getLaps() {
		return laps;
	}

	public final float getPace() {
		return pace;
	}

}
