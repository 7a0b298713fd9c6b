/*
 * Plain mutable holder for one health check: two long ids, seven float readings, a check date and
 * a sample date, and five int levels. Values are set and read through accessors, with no
 * validation or conversion.
 */
package cn.com.callador.pocket_health.mobi.report.widget;

import java.util.Date;

public final class ReportRecord {
	/**
	 * Unset numeric fields read as 0 and unset dates as null, since nothing here assigns defaults.
	 */
	private long id;
	private long remoteId;
	/**
	 * Readings are stored as given, with no unit or range check; negatives and NaN are kept as is.
	 */
	private float oxygen;
	private float heartRate;
	private float weight;
	private float bodyTemperature;
	private float bloodPressure;
	private float bloodSugar;
	private float respiration;
	/**
	 * Dates are kept by reference, not copied, so changing a Date after passing it to a setter
	 * also changes this record.
	 */
	private Date checkDate;
	private Date sampleDate;

	/**
	 * Levels are plain ints with no range check.
	 */
	private int healthLevel;
	private int oxygenLevel;
	private int heartRateLevel;
	private int temperatureLevel;
	private int remarkLevel;

	public final long getId() {
		return this.id;
	}

	public final void setOxygen(float oxygen) {
		this.oxygen = oxygen;
	}

	public final void setOxygenLevel(int oxygenLevel) {
		this.oxygenLevel = oxygenLevel;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final void setCheckDate(Date checkDate) {
		// Stores the reference passed, which may be null.
		this.checkDate = checkDate;
	}

	public final float getOxygen() {
		return this.oxygen;
	}

	public final void setHeartRate(float heartRate) {
		this.heartRate = heartRate;
	}

	public final void setHeartRateLevel(int heartRateLevel) {
		this.heartRateLevel = heartRateLevel;
	}

	public final void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}

	public final void setSampleDate(Date sampleDate) {
		this.sampleDate = sampleDate;
	}

	public final float getHeartRate() {
		return this.heartRate;
	}

	public final void setWeight(float weight) {
		this.weight = weight;
	}

	public final void setTemperatureLevel(int temperatureLevel) {
		this.temperatureLevel = temperatureLevel;
	}

	/**
	 * Returns the stored Date itself, so a caller that mutates it changes this record.
	 */
	public final Date getCheckDate() {
		return this.checkDate;
	}

	public final void setBodyTemperature(float bodyTemperature) {
		this.bodyTemperature = bodyTemperature;
	}

	public final void setRemarkLevel(int remarkLevel) {
		this.remarkLevel = remarkLevel;
	}

	public final Date getSampleDate() {
		return this.sampleDate;
	}

	public final void setBloodSugar(float bloodSugar) {
		this.bloodSugar = bloodSugar;
	}

	public final void setHealthLevel(int healthLevel) {
		this.healthLevel = healthLevel;
	}

	public final float getBodyTemperature() {
		return this.bodyTemperature;
	}

	public final void setRespiration(float respiration) {
		this.respiration = respiration;
	}

	public final float getBloodSugar() {
		return this.bloodSugar;
	}

	public final void setBloodPressure(float bloodPressure) {
		this.bloodPressure = bloodPressure;
	}

	public final float getRespiration() {
		return this.respiration;
	}

	public final float getBloodPressure() {
		return this.bloodPressure;
	}

	public final int getOxygenLevel() {
		return oxygenLevel;
	}

	public final int getHeartRateLevel() {
		return heartRateLevel;
	}

	public final int getTemperatureLevel() {
		return temperatureLevel;
	}

	public final int getRemarkLevel() {
		return remarkLevel;
	}

	public final int getHealthLevel() {
		return this.healthLevel;
	}
}
