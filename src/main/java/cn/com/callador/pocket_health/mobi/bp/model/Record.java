package cn.com.callador.pocket_health.mobi.bp.model;

import java.util.Date;

/**
 * 血压记录对象
 */
public class Record {
	
	/**
	 * Not final like the other models, though every accessor is. Subclasses may add state but not
	 * override these methods.
	 */
	private long recordId;
	private float weight;
	private int source;
	/**
	 * Stored on its own. Changing weight or height does not recompute it, so callers must keep the
	 * three consistent.
	 */
	private float bmi;
	/**
	 * The level fields are stored exactly as set. Nothing here derives them from pressure or pulse
	 * values.
	 */
	private int dbpLevel;
	private int flag;
	private float height;
	private int sbpLevel;
	private String deviceName;
	private String remark;
	private long updateTime;
	private Date recordDate;
	private int pulseLevel;
	
	
    public final long getRecordId() {
        return recordId;
    }
    public final void setWeight(float weight) {
        this.weight = weight;
    }
    public final void setSource(int source) {
        this.source = source;
    }
    public final void setRecordId(long recordId) {
        this.recordId = recordId;
    }
    public final void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    public final void setRecordDate(Date recordDate) {
        this.recordDate = recordDate;
    }
    public final long getUpdateTime() {
        return updateTime;
    }
    public final void setHeight(float height) {
        this.height = height;
    }
    public final void setPulseLevel(int pulseLevel) {
        this.pulseLevel = pulseLevel;
    }
    public final void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
    public final void setRemark(String remark) {
        this.remark = remark;
    }
    public final Date getRecordDate() {
        return recordDate;
    }
    public final void setBmi(float bmi) {
        this.bmi = bmi;
    }
    public final void setSbpLevel(int sbpLevel) {
        this.sbpLevel = sbpLevel;
    }
    public final float getWeight() {
        return weight;
    }
    public final void setDbpLevel(int dbpLevel) {
        this.dbpLevel = dbpLevel;
    }
    public final float getHeight() {
        return height;
    }
    public final void setFlag(int flag) {
        this.flag = flag;
    }
    public final float getBmi() {
        return bmi;
    }
    public final String getDeviceName() {
        return deviceName;
    }
    public final String getRemark() {
        return remark;
    }
    public final int getSource() {
        return source;
    }
    public final int getPulseLevel() {
        return pulseLevel;
    }
    public final int getSbpLevel() {
        return sbpLevel;
    }
    public final int getDbpLevel() {
        return dbpLevel;
    }
    public final int getFlag() {
        return flag;
    }

}
