package cn.com.callador.pocket_health.mobi.temp.model;

/**
 * A mutable entry with id, typeName, parentTypeId, userId and start and end times. Setters store values
 * as given, with no checks on ranges or nulls.
 */
public final class TempEntry {
	private int id;
	private String typeName;
	private int parentTypeId;
	private int userId;
	private long startTime;
	private long endTime;

	public final int getId() {
		return this.id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public final void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public final int getParentTypeId() {
		return this.parentTypeId;
	}

	public final void setParentTypeId(int parentTypeId) {
		this.parentTypeId = parentTypeId;
	}

	public final String getTypeName() {
		return this.typeName;
	}

	public final void setUserId(int userId) {
		this.userId = userId;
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
}
