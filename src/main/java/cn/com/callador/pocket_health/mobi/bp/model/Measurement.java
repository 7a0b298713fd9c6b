/*
 * Holds one user's calibration for turning a measured ratio into blood pressure: baseline sbp and
 * dbp, sensitivity coefficients, a correction mode and linear gains. processSamples reads it and
 * writes firstPtt back into it. No setter validates its value.
 */
package cn.com.callador.pocket_health.mobi.bp.model;

import java.util.Date;

/**
 * 测量信息
 */
public final class Measurement {
    
    
    /**
     * Zero means the coefficients must be rebuilt, which enables ratio collection in
     * processSamples.
     */
    private long id;
    private Date correctDate;
    /**
     * While the coefficients need rebuilding, a zero here rejects every buffer.
     */
    private float sbp;
    /**
     * Zero rejects every buffer. It is also subtracted from each systolic reading to give the
     * reading's difference from dbp.
     */
    private float dbp;
    /**
     * Value 3 selects the linear gains; any other value goes through BpRecordUtil.
     */
    private int correctType;
    /**
     * processSamples treats a zero in either sensitivity field the same as a zero id: the
     * coefficients are rebuilt.
     */
    private float dbpParam;
    /**
     * Used only when nonzero and only after the 7th accepted buffer.
     */
    private float sbpParam;
    /**
     * Written at the 22nd accepted buffer as the mean of the 11 middle ratios.
     */
    private float firstPtt;
    private int correctTimes;
    private String groupFlag;
    private long userId;
    private int status;
    
    /**
     * In correctType 3, all four gain/offset values must be nonzero, or no reading is produced.
     */
    private float lowA;
    /**
     * Diastolic is ratio times lowA plus lowB.
     */
    private float lowB;
    /**
     * Systolic is ratio times highA plus highB; for example, 0.4, -100 and 160 give 120.
     */
    private float highA;
    private float highB;
    public final long getId() {
        return id;
    }
    public final void setDbp(float dbp) {
        this.dbp = dbp;
    }
    public final void setCorrectType(int correctType) {
        this.correctType = correctType;
    }
    public final void setId(long id) {
        this.id = id;
    }
    public final void setGroupFlag(String groupFlag) {
        this.groupFlag = groupFlag;
    }
    public final void setCorrectDate(Date correctDate) {
        this.correctDate = correctDate;
    }
    public final long getUserId() {
        return userId;
    }
    public final void setSbp(float sbp) {
        this.sbp = sbp;
    }
    public final void setCorrectTimes(int correctTimes) {
        this.correctTimes = correctTimes;
    }
    public final void setUserId(long userId) {
        this.userId = userId;
    }
    public final float getDbp() {
        return dbp;
    }
    public final void setFirstPtt(float firstPtt) {
        this.firstPtt = firstPtt;
    }
    public final void setStatus(int status) {
        this.status = status;
    }
    public final float getSbp() {
        return sbp;
    }
    public final void setDbpParam(float dbpParam) {
        this.dbpParam = dbpParam;
    }
    public final float getFirstPtt() {
        return firstPtt;
    }
    public final void setSbpParam(float sbpParam) {
        this.sbpParam = sbpParam;
    }
    public final float getDbpParam() {
        return dbpParam;
    }
    public final void setLowA(float lowA) {
        this.lowA = lowA;
    }
    public final float getSbpParam() {
        return sbpParam;
    }
    public final void setLowB(float lowB) {
        this.lowB = lowB;
    }
    public final Date getCorrectDate() {
        return correctDate;
    }
    public final void setHighA(float highA) {
        this.highA = highA;
    }
    public final int getCorrectType() {
        return correctType;
    }
    public final void setHighB(float highB) {
        this.highB = highB;
    }
    public final String getGroupFlag() {
        return groupFlag;
    }
    public final int getCorrectTimes() {
        return correctTimes;
    }
    public final int getStatus() {
        return status;
    }
    public final float getLowA() {
        return lowA;
    }
    public final float getLowB() {
        return lowB;
    }
    public final float getHighA() {
        return highA;
    }
    public final float getHighB() {
        return highB;
    }

    
}
