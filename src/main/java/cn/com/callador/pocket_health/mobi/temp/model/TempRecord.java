package cn.com.callador.pocket_health.mobi.temp.model;

import java.util.Date;

/**
 * A mutable record holding a value, name, type, unit, flags and time fields. Setters store values
 * as given, with no range or null checks.
 */
public final class TempRecord {
	private int id;
	private float value;
	private String name;
	private int type;
	/**
	 * The Date is stored and returned as the same object, so changing it outside changes this
	 * record.
	 */
	private Date recordedAt;
	private int unit;
	private int flags;
	/**
	 * The times are longs, and no unit is fixed in this class.
	 */
	private long startTime;
	private long endTime;
	private long updatedTime;

	public final int getId() {
		return this.id;
	}

	public final void setValue(float value) {
		this.value = value;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setRecordedAt(Date recordedAt) {
		this.recordedAt = recordedAt;
	}

	public final String getName() {
		return this.name;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final void setUpdatedTime(long updatedTime) {
		this.updatedTime = updatedTime;
	}

	public final Date getRecordedAt() {
		return this.recordedAt;
	}

	public final void setUnit(int unit) {
		this.unit = unit;
	}

	public final float getValue() {
		return this.value;
	}

	public final void setFlags(int flags) {
		this.flags = flags;
	}

	public final int getType() {
		return this.type;
	}

	public final int getUnit() {
		return this.unit;
	}

	public final int getFlags() {
		return this.flags;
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
