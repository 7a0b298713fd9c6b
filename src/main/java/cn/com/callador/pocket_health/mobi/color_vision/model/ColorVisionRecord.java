/*
 * Carries one color vision test outcome for a user, as built by ColorVisionReportActivity for the
 * local database and the remote upload.
 */
package cn.com.callador.pocket_health.mobi.color_vision.model;

import java.util.Date;

/**
 * Bean: ColorVisionRecord
 * 
 */
public final class ColorVisionRecord {
    
    private int id;

    private int userId;

    private Date testDate;
    
    /**
     * 1 when any non-normal remark was chosen and 0 otherwise. The report screen sets healthLevel
     * to the same value.
     */
    private int result;
    
    /**
     * The joined remarks, or an empty string when there were none.
     */
    private String remark;
    
    private int healthLevel;

    public final int getId() {
        return id;
    }

    public final void setUserId(int value) {
        this.userId = value;
    }

    public final void setRemark(String value) {
        this.remark = value;
    }

    public final void setTestDate(Date value) {
        this.testDate = value;
    }

    public final Date getTestDate() {
        return testDate;
    }

    public final void setResult(int value) {
        this.result = value;
    }

    public final int getUserId() {
        return userId;
    }

    public final void setHealthLevel(int value) {
        this.healthLevel = value;
    }

    public final int getResult() {
        return result;
    }

    public final String getRemark() {
        return remark;
    }

    public final int getHealthLevel() {
        return healthLevel;
    }
    
}
