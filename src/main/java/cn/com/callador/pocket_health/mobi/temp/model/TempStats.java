package cn.com.callador.pocket_health.mobi.temp.model;

/**
 * Holds summary figures: sample count, interval, duration, min, max, average and status. Setters
 * store values unchecked, and nothing here keeps min <= avg <= max or ties duration to count and
 * interval.
 */
public final class TempStats {
	private int sampleCount;
	private int interval;
	private int durationSeconds;
	private float minValue;
	private float maxValue;
	private float avgValue;
	private int status;

	public final int getSampleCount() {
		return this.sampleCount;
	}

	public final void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	public final void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public final int getInterval() {
		return this.interval;
	}

	public final void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	public final void setInterval(int interval) {
		this.interval = interval;
	}

	public final int getDurationSeconds() {
		return this.durationSeconds;
	}

	public final void setAvgValue(float avgValue) {
		this.avgValue = avgValue;
	}

	public final void setDurationSeconds(int durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	public final float getMinValue() {
		return this.minValue;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final float getMaxValue() {
		return this.maxValue;
	}

	public final float getAvgValue() {
		return this.avgValue;
	}

	public final int getStatus() {
		return this.status;
	}
}
