package cn.com.callador.pocket_health.mobi.base_check.model;

import java.util.Date;

/**
 * Holds one measured value and its bookkeeping fields exactly as set.
 */
public final class Measurement
{
    private int code;
    private float value;
    private int quality;
    /**
     * The measurement time is a Date, while the created, updated and synced times below are long
     * values. Keep the two forms consistent when converting.
     */
    private Date measuredAt;
    private int level;
    private int index;
    private long createdAt;
    private long updatedAt;
    private long syncedAt;
    /**
     * The sample count is not checked against anything, including zero.
     */
    private int sampleCount;
    /**
     * The min, max, average and raw values are ints while value is a float. Setting one does not
     * update the others.
     */
    private int minValue;
    private int maxValue;
    private int avgValue;
    private int rawValue;
    private String source;
    private int device;
    
    public final void setCode(int code)
    {
        this.code = code;
    }
    
    public final int getCode()
    {
        return this.code;
    }
    
    public final void setValue(float value)
    {
        this.value = value;
    }
    
    public final float getValue()
    {
        return this.value;
    }
    
    public final void setQuality(int quality)
    {
        this.quality = quality;
    }
    
    public final int getQuality()
    {
        return this.quality;
    }
    
    /**
     * The Date is stored by reference, so changing the caller's Date later also changes this
     * measurement.
     */
    public final void setMeasuredAt(Date measuredAt)
    {
        this.measuredAt = measuredAt;
    }
    
    public final Date getMeasuredAt()
    {
        return this.measuredAt;
    }
    
    public final void setLevel(int level)
    {
        this.level = level;
    }
    
    public final int getLevel()
    {
        return this.level;
    }
    
    public final void setIndex(int index)
    {
        this.index = index;
    }
    
    public final int getIndex()
    {
        return this.index;
    }
    
    public final void setCreatedAt(long time)
    {
        this.createdAt = time;
    }
    
    public final long getCreatedAt()
    {
        return this.createdAt;
    }
    
    public final void setUpdatedAt(long time)
    {
        this.updatedAt = time;
    }
    
    public final long getUpdatedAt()
    {
        return this.updatedAt;
    }
    
    public final void setSyncedAt(long time)
    {
        this.syncedAt = time;
    }
    
    public final long getSyncedAt()
    {
        return this.syncedAt;
    }
    
    public final void setSampleCount(int sampleCount)
    {
        this.sampleCount = sampleCount;
    }
    
    public final int getSampleCount()
    {
        return this.sampleCount;
    }
    
    public final void setMinValue(int minValue)
    {
        this.minValue = minValue;
    }
    
    public final int getMinValue()
    {
        return this.minValue;
    }
    
    public final void setMaxValue(int maxValue)
    {
        this.maxValue = maxValue;
    }
    
    public final int getMaxValue()
    {
        return this.maxValue;
    }
    
    public final void setAvgValue(int avgValue)
    {
        this.avgValue = avgValue;
    }
    
    public final int getAvgValue()
    {
        return this.avgValue;
    }
    
    public final void setRawValue(int rawValue)
    {
        this.rawValue = rawValue;
    }
    
    public final int getRawValue()
    {
        return this.rawValue;
    }
    
    public final void setSource(String source)
    {
        this.source = source;
    }
    
    public final String getSource()
    {
        return this.source;
    }
    
    public final void setDevice(int device)
    {
        this.device = device;
    }
    
    public final int getDevice()
    {
        return this.device;
    }
}
