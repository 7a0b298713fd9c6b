/*
 * Carries the values of one check: body temperature, heart rate, oxygen and a health level. It
 * also holds the rule id applied to each reading (blood pressure, oxygen, heart rate, temperature,
 * ECG) and long ids linking separate bp and ECG records. A user id, a creation time and an ECG
 * waveform string complete it. Every getter returns exactly what its setter last stored.
 */
package cn.com.callador.pocket_health.mobi.base_check.model;

import java.util.Date;

/**
 * Holds one health check record (a health_check_record row) exactly as set.
 */
public final class Measurement
{
    private int id;
    private float bodyTemperature;
    /**
     * Rule ids read 0 until set, so an unset rule id cannot be told apart from a stored id of 0.
     */
    private int bpRuleId;
    /**
     * The check date is a Date, while createdAt and the bp/ecg record ids below are long values.
     */
    private Date checkDate;
    /**
     * heartRate and oxygen are ints, so a caller holding a float reading such as 97.6 must convert
     * it before the setter; a plain cast yields 97.
     */
    private int heartRate;
    private int oxygen;
    /**
     * createdAt is stored without conversion; its unit is whatever the caller uses.
     */
    private long createdAt;
    private long bpRecordId;
    private long ecgRecordId;
    /**
     * The user id is not checked against anything, including zero.
     */
    private int userId;
    /**
     * The health level and the rule ids are ints while bodyTemperature is a float. Setting one does not
     * update the others.
     */
    private int healthLevel;
    private int oxygenRuleId;
    private int heartRateRuleId;
    private int temperatureRuleId;
    /**
     * The waveform is kept as one String and is neither parsed nor checked here; it reads null
     * until set.
     */
    private String waveFormData;
    private int ecgRuleId;
    
    public final void setId(int id)
    {
        this.id = id;
    }
    
    public final int getId()
    {
        return this.id;
    }
    
    public final void setBodyTemperature(float bodyTemperature)
    {
        this.bodyTemperature = bodyTemperature;
    }
    
    public final float getBodyTemperature()
    {
        return this.bodyTemperature;
    }
    
    public final void setBpRuleId(int bpRuleId)
    {
        this.bpRuleId = bpRuleId;
    }
    
    public final int getBpRuleId()
    {
        return this.bpRuleId;
    }
    
    public final void setCheckDate(Date checkDate)
    {
        // The setter keeps the caller's Date reference, so later changes to that Date object show
        // through getCheckDate, and the getter returns the same instance.
        this.checkDate = checkDate;
    }
    
    public final Date getCheckDate()
    {
        return this.checkDate;
    }
    
    public final void setHeartRate(int heartRate)
    {
        this.heartRate = heartRate;
    }
    
    public final int getHeartRate()
    {
        return this.heartRate;
    }
    
    public final void setOxygen(int oxygen)
    {
        this.oxygen = oxygen;
    }
    
    public final int getOxygen()
    {
        return this.oxygen;
    }
    
    public final void setCreatedAt(long time)
    {
        this.createdAt = time;
    }
    
    public final long getCreatedAt()
    {
        return this.createdAt;
    }
    
    /**
     * Stores the long unchanged as the linked bp record id; setEcgRecordId below does the same for
     * the ECG record id.
     */
    public final void setBpRecordId(long time)
    {
        this.bpRecordId = time;
    }
    
    public final long getBpRecordId()
    {
        return this.bpRecordId;
    }
    
    public final void setEcgRecordId(long time)
    {
        this.ecgRecordId = time;
    }
    
    public final long getEcgRecordId()
    {
        return this.ecgRecordId;
    }
    
    public final void setUserId(int userId)
    {
        this.userId = userId;
    }
    
    public final int getUserId()
    {
        return this.userId;
    }
    
    public final void setHealthLevel(int healthLevel)
    {
        this.healthLevel = healthLevel;
    }
    
    public final int getHealthLevel()
    {
        return this.healthLevel;
    }
    
    public final void setOxygenRuleId(int oxygenRuleId)
    {
        this.oxygenRuleId = oxygenRuleId;
    }
    
    public final int getOxygenRuleId()
    {
        return this.oxygenRuleId;
    }
    
    public final void setHeartRateRuleId(int heartRateRuleId)
    {
        this.heartRateRuleId = heartRateRuleId;
    }
    
    public final int getHeartRateRuleId()
    {
        return this.heartRateRuleId;
    }
    
    public final void setTemperatureRuleId(int temperatureRuleId)
    {
        this.temperatureRuleId = temperatureRuleId;
    }
    
    public final int getTemperatureRuleId()
    {
        return this.temperatureRuleId;
    }
    
    public final void setWaveFormData(String waveFormData)
    {
        this.waveFormData = waveFormData;
    }
    
    public final String getWaveFormData()
    {
        return this.waveFormData;
    }
    
    public final void setEcgRuleId(int ecgRuleId)
    {
        this.ecgRuleId = ecgRuleId;
    }
    
    public final int getEcgRuleId()
    {
        return this.ecgRuleId;
    }
}
