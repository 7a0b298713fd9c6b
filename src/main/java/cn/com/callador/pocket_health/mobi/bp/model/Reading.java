/*
 * Holds a labeled result as whole numbers for systolic, diastolic, pulse and confidence. Nothing
 * is derived or checked.
 */
package cn.com.callador.pocket_health.mobi.bp.model;

/**
 * 判断结果
 */
public final class Reading {

    
    /**
     * The int fields differ from the float pressures in processSamples, so callers must round or
     * truncate before setting them.
     */
    private int systolic;
    private String label;
    private int diastolic;
    private int pulse;
    private int confidence;
    public final int getSystolic() {
        return systolic;
    }
    public final void setSystolic(int systolic) {
        this.systolic = systolic;
    }
    public final void setLabel(String label) {
        this.label = label;
    }
    public final int getDiastolic() {
        return diastolic;
    }
    public final void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }
    public final int getPulse() {
        return pulse;
    }
    public final void setPulse(int pulse) {
        this.pulse = pulse;
    }
    public final int getConfidence() {
        return confidence;
    }
    public final void setConfidence(int confidence) {
        this.confidence = confidence;
    }
    public final String getLabel() {
        return label;
    }
}
