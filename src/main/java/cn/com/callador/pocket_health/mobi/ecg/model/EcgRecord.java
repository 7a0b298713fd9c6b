/*
 * Holds one ECG test's result as plain mutable fields: the five event counts, heart rate, user and
 * record ids, start and end dates, and the wave string. ECGTestActivity fills it during a test,
 * and ECGReportActivity reads it from the current report. No setter checks its input; numbers
 * start at 0 and the dates and waveData at null.
 */
package cn.com.callador.pocket_health.mobi.ecg.model;

import java.util.Date;

/**
 * 心电检测数据
 */
public final class EcgRecord {
	/**
	 * Holds the local user id first; ECGTestActivity may replace it with the remote id on exit.
	 */
	private long userId;
	private int leakCount;
	private int stopCount;
	private int irregularCount;
	private int fastCount;
	private int slowCount;
	/**
	 * Rounded average of the accepted window rates.
	 */
	private int heartRate;
	private Date startDate;
	private Date endDate;
	private long id;
	
	/**
	 * Comma-separated values of one window; it stays null until 20 windows are accepted.
	 */
	private String waveData;

	public final long getId() {
		return id;
	}

	public final void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final void setWaveData(String waveData) {
		this.waveData = waveData;
	}

	public final void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public final long getUserId() {
		return userId;
	}

	public final void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public final void setLeakCount(int leakCount) {
		this.leakCount = leakCount;
	}

	public final void setUserId(long userId) {
		this.userId = userId;
	}

	public final Date getStartDate() {
		return startDate;
	}

	public final void setStopCount(int stopCount) {
		this.stopCount = stopCount;
	}

	public final Date getEndDate() {
		return endDate;
	}

	public final void setIrregularCount(int irregularCount) {
		this.irregularCount = irregularCount;
	}

	public final int getHeartRate() {
		return heartRate;
	}

	public final void setFastCount(int fastCount) {
		this.fastCount = fastCount;
	}

	public final int getLeakCount() {
		return leakCount;
	}

	public final void setSlowCount(int slowCount) {
		this.slowCount = slowCount;
	}

	public final int getStopCount() {
		return stopCount;
	}

	public final int getIrregularCount() {
		return irregularCount;
	}

	public final int getFastCount() {
		return fastCount;
	}

	public final int getSlowCount() {
		return slowCount;
	}

	public final String getWaveData() {
		return waveData;
	}
}
