package cn.com.callador.pocket_health.mobi.temp.model;

/**
 * A mutable entry with code, label, priority, count and start and end times. Setters store values
 * as given, with no checks on ranges or nulls.
 */
public final class TempEntry {
	private int code;
	private String label;
	private int priority;
	private int count;
	private long startTime;
	private long endTime;

	public final int getCode() {
		return this.code;
	}

	public final void setCode(int code) {
		this.code = code;
	}

	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final int getPriority() {
		return this.priority;
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}

	public final String getLabel() {
		return this.label;
	}

	public final void setCount(int count) {
		this.count = count;
	}

	public final int getCount() {
		return this.count;
	}

	public final long getStartTime() {
		return this.startTime;
	}

	public final long getEndTime() {
		return this.endTime;
	}
}
