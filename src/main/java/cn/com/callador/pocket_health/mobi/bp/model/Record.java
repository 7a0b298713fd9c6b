/*
 * Holds one stored blood-pressure check: pressures, levels, heart rate, ptt, point strings, user
 * and date. Fields are independent and unchecked. The class is open to subclassing, but every
 * accessor is final.
 */
package cn.com.callador.pocket_health.mobi.bp.model;

import java.util.Date;

/**
 * 血压记录对象
 */
public class Record {
	
	private long id;
	private float sbp;
	private int status;
	/**
	 * Stored on its own. Changing sbp or dbp does not recompute it, so callers must keep the
	 * three consistent.
	 */
	private float ptt;
	/**
	 * sbpLevel, dbpLevel and level are stored as given and are never derived from sbp or dbp here.
	 */
	private int dbpLevel;
	private int heartRate;
	private float dbp;
	private int sbpLevel;
	/**
	 * Kept as plain strings; this class neither parses nor checks them.
	 */
	private String ecgPoints;
	private String pulsePoints;
	private long userId;
	/**
	 * The getter returns this Date object itself, so changing it changes the record.
	 */
	private Date checkDate;
	private int level;
	
	
    public final long getId() {
        return id;
    }
    public final void setSbp(float sbp) {
        this.sbp = sbp;
    }
    public final void setStatus(int status) {
        this.status = status;
    }
    public final void setId(long id) {
        this.id = id;
    }
    public final void setEcgPoints(String ecgPoints) {
        this.ecgPoints = ecgPoints;
    }
    public final void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }
    public final long getUserId() {
        return userId;
    }
    public final void setDbp(float dbp) {
        this.dbp = dbp;
    }
    public final void setLevel(int level) {
        this.level = level;
    }
    public final void setUserId(long userId) {
        this.userId = userId;
    }
    public final void setPulsePoints(String pulsePoints) {
        this.pulsePoints = pulsePoints;
    }
    public final Date getCheckDate() {
        return checkDate;
    }
    public final void setPtt(float ptt) {
        this.ptt = ptt;
    }
    public final void setSbpLevel(int sbpLevel) {
        this.sbpLevel = sbpLevel;
    }
    public final float getSbp() {
        return sbp;
    }
    public final void setDbpLevel(int dbpLevel) {
        this.dbpLevel = dbpLevel;
    }
    public final float getDbp() {
        return dbp;
    }
    public final void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }
    public final float getPtt() {
        return ptt;
    }
    public final String getEcgPoints() {
        return ecgPoints;
    }
    public final String getPulsePoints() {
        return pulsePoints;
    }
    public final int getStatus() {
        return status;
    }
    public final int getLevel() {
        return level;
    }
    public final int getSbpLevel() {
        return sbpLevel;
    }
    public final int getDbpLevel() {
        return dbpLevel;
    }
    public final int getHeartRate() {
        return heartRate;
    }

}
