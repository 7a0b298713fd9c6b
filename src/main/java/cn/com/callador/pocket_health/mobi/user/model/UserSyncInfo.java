package cn.com.callador.pocket_health.mobi.user.model;

import java.util.Date;

/**
 * 用户同步记录相关信息
 * */
public final class UserSyncInfo {
	private long syncTime;
	private float maxValue;
	private float minValue;
	private float score;
	private int count;
	private Date date;
	private String label;
	private long recordId;

	public final long getRecordId() {
		return recordId;
	}

	/**
	 * @param minValue
	 *            the minValue to set
	 */
	public final void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	/**
	 * @param count
	 *            the count to set
	 */
	public final void setCount(int count) {
		this.count = count;
	}

	/**
	 * @param recordId
	 *            the recordId to set
	 */
	public final void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	public final void setDate(Date date) {
		this.date = date;
	}

	/**
	 * @return the syncTime
	 */
	public final long getSyncTime() {
		return syncTime;
	}

	/**
	 * @param maxValue
	 *            the maxValue to set
	 */
	public final void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * @param syncTime
	 *            the syncTime to set
	 */
	public final void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
	}

	/**
	 * @return the minValue
	 */
	public final float getMinValue() {
		return minValue;
	}

	/**
	 * @param score
	 *            the score to set
	 */
	public final void setScore(float score) {
		this.score = score;
	}

	/**
	 * @return the maxValue
	 */
	public final float getMaxValue() {
		return maxValue;
	}

	/**
	 * @return the count
	 */
	public final int getCount() {
		return count;
	}

	/**
	 * @return the date
	 */
	public final Date getDate() {
		return date;
	}

	/**
	 * @return the score
	 */
	public final float getScore() {
		return score;
	}

	/**
	 * @return the label
	 */
	public final String getLabel() {
		return label;
	}

}
