/*
 * Holds one user's medical-history code and medicine-taking time, keyed by id and userId.
 */
package cn.com.callador.pocket_health.mobi.bp.model;

/**
 * 时间片
 */
public final class TimeSpan {

    
    /**
     * The four values are set independently; nothing checks them.
     */
    private long id;
    private int medicalHistory;
    private long userId;
    /**
     * The int is stored exactly as set.
     */
    private int takeMedicineTime;
    public final long getId() {
        return id;
    }
    public final void setMedicalHistory(int medicalHistory) {
        this.medicalHistory = medicalHistory;
    }
    public final void setId(long id) {
        this.id = id;
    }
    public final long getUserId() {
        return userId;
    }
    public final void setTakeMedicineTime(int takeMedicineTime) {
        this.takeMedicineTime = takeMedicineTime;
    }
    public final void setUserId(long userId) {
        this.userId = userId;
    }
    public final int getMedicalHistory() {
        return medicalHistory;
    }
    public final int getTakeMedicineTime() {
        return takeMedicineTime;
    }
    
    
}
