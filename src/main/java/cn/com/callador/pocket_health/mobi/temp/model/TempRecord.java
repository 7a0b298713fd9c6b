package cn.com.callador.pocket_health.mobi.temp.model;

import java.util.Date;

/**
 * A mutable record holding a temperature, objectName, tempTypeId, parentTypeId, userId and time fields. Setters store values
 * as given, with no range or null checks.
 */
public final class TempRecord {
	private int id;
	private float temperature;
	private String objectName;
	private int tempTypeId;
	/**
	 * The Date is stored and returned as the same object, so changing it outside changes this
	 * record.
	 */
	private Date testDate;
	private int parentTypeId;
	private int userId;
	/**
	 * The times are longs, and no time unit is fixed in this class.
	 */
	private long startTime;
	private long endTime;
	private long updatedTime;

	public final int getId() {
		return this.id;
	}

	public final void setTemperature(float temperature) {
		this.temperature = temperature;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public final void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public final void setTestDate(Date testDate) {
		this.testDate = testDate;
	}

	public final String getObjectName() {
		return this.objectName;
	}

	public final void setTempTypeId(int tempTypeId) {
		this.tempTypeId = tempTypeId;
	}

	public final void setUpdatedTime(long updatedTime) {
		this.updatedTime = updatedTime;
	}

	public final Date getTestDate() {
		return this.testDate;
	}

	public final void setParentTypeId(int parentTypeId) {
		this.parentTypeId = parentTypeId;
	}

	public final float getTemperature() {
		return this.temperature;
	}

	public final void setUserId(int userId) {
		this.userId = userId;
	}

	public final int getTempTypeId() {
		return this.tempTypeId;
	}

	public final int getParentTypeId() {
		return this.parentTypeId;
	}

	public final int getUserId() {
		return this.userId;
	}

	public final long getStartTime() {
		return this.startTime;
	}

	public final long getEndTime() {
		return this.endTime;
	}

	public final long getUpdatedTime() {
		return this.updatedTime;
	}
}
