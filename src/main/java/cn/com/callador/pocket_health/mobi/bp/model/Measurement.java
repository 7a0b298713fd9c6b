package cn.com.callador.pocket_health.mobi.bp.model;

import java.util.Date;

/**
 * 测量信息
 */
public final class Measurement {
    
    
    /**
     * Zero means no cached coefficients; processSamples then rebuilds the coefficient S from this
     * run.
     */
    private long timestamp;
    private Date measureDate;
    /**
     * Zero rejects every buffer, but only while the coefficients are being rebuilt.
     */
    private float amplitude;
    /**
     * Zero rejects every buffer. It is also subtracted from each systolic reading to give the
     * reading's difference from baseline.
     */
    private float baseline;
    /**
     * Mode 3 uses the linear gain/offset fields below instead of the sensitivity formulas.
     */
    private int mode;
    /**
     * processSamples treats a zero in either sensitivity field the same as a zero timestamp: the
     * coefficients are rebuilt.
     */
    private float sensitivityA;
    private float sensitivityB;
    /**
     * Filled with the mean of the middle 11 of 15 ratios, collected while the coefficients are
     * rebuilt.
     */
    private float threshold;
    private int status;
    private String note;
    private long startTime;
    private int calibMode;
    
    /**
     * In mode 3, all four gain/offset values must be nonzero, or no reading is produced.
     */
    private float diaGain;
    private float diaOffset;
    private float sysGain;
    private float sysOffset;
    public final long getTimestamp() {
        return timestamp;
    }
    public final void setBaseline(float baseline) {
        this.baseline = baseline;
    }
    public final void setMode(int mode) {
        this.mode = mode;
    }
    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    public final void setNote(String note) {
        this.note = note;
    }
    public final void setMeasureDate(Date measureDate) {
        this.measureDate = measureDate;
    }
    public final long getStartTime() {
        return startTime;
    }
    public final void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
    }
    public final void setStatus(int status) {
        this.status = status;
    }
    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public final float getBaseline() {
        return baseline;
    }
    public final void setThreshold(float threshold) {
        this.threshold = threshold;
    }
    public final void setCalibMode(int calibMode) {
        this.calibMode = calibMode;
    }
    public final float getAmplitude() {
        return amplitude;
    }
    public final void setSensitivityA(float sensitivityA) {
        this.sensitivityA = sensitivityA;
    }
    public final float getThreshold() {
        return threshold;
    }
    public final void setSensitivityB(float sensitivityB) {
        this.sensitivityB = sensitivityB;
    }
    public final float getSensitivityA() {
        return sensitivityA;
    }
    public final void setDiaGain(float diaGain) {
        this.diaGain = diaGain;
    }
    public final float getSensitivityB() {
        return sensitivityB;
    }
    public final void setDiaOffset(float diaOffset) {
        this.diaOffset = diaOffset;
    }
    public final Date getMeasureDate() {
        return measureDate;
    }
    public final void setSysGain(float sysGain) {
        this.sysGain = sysGain;
    }
    public final int getMode() {
        return mode;
    }
    public final void setSysOffset(float sysOffset) {
        this.sysOffset = sysOffset;
    }
    public final String getNote() {
        return note;
    }
    public final int getStatus() {
        return status;
    }
    public final int getCalibMode() {
        return calibMode;
    }
    public final float getDiaGain() {
        return diaGain;
    }
    public final float getDiaOffset() {
        return diaOffset;
    }
    public final float getSysGain() {
        return sysGain;
    }
    public final float getSysOffset() {
        return sysOffset;
    }

    
}
