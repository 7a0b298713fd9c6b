/*
 * Holds summary statistics over a set of readings. These are float rate, ratio, average, median,
 * minimum, maximum, spread, variance, deviation and weight, int count and total, counts per
 * category (low, high, normal, abnormal, unknown) and a raw List of items. Nothing here computes
 * these values. Each setter stores whatever the caller derived, so the fields agree with one
 * another only if the caller makes them agree.
 */
package cn.com.callador.pocket_health.mobi.base_check.model;

import java.util.List;

public final class CheckSummary
{
    private float rate;
    private float ratio;
    private float average;
    private float median;
    private float minimum;
    private float maximum;
    /**
     * spread is stored apart from minimum and maximum: setting minimum 60 and maximum 90 leaves
     * spread at 0 until setSpread(30) is called.
     */
    private float spread;
    /**
     * variance and deviation are separate fields, so setting variance 25 does not set deviation to
     * 5.
     */
    private float variance;
    private float deviation;
    private float weight;
    /**
     * count and total are separate ints, and nothing keeps count at or below total.
     */
    private int count;
    private int total;
    /**
     * The category counts are not checked against count or total. With low 2, high 1 and normal 7
     * matching a total of 10, that match is the caller's arithmetic, and a set that does not add
     * up is stored as is.
     */
    private int lowCount;
    private int highCount;
    private int normalCount;
    private int abnormalCount;
    private int unknownCount;
    /**
     * items is a raw List, so its elements come back as Object and need casts; getItems hands out
     * the stored reference itself, not a copy.
     */
    private List items;
    
    public final void setAverage(float average)
    {
        this.average = average;
    }
    
    public final float getAverage()
    {
        return this.average;
    }
    
    public final void setWeight(float weight)
    {
        this.weight = weight;
    }
    
    public final float getWeight()
    {
        return this.weight;
    }
    
    public final void setRate(float rate)
    {
        this.rate = rate;
    }
    
    public final float getRate()
    {
        return this.rate;
    }
    
    public final float getRatio()
    {
        return this.ratio;
    }
    
    public final void setRatio(float ratio)
    {
        this.ratio = ratio;
    }
    
    public final void setCount(int count)
    {
        this.count = count;
    }
    
    public final int getCount()
    {
        return this.count;
    }
    
    public final void setTotal(int total)
    {
        this.total = total;
    }
    
    public final int getTotal()
    {
        return this.total;
    }
    
    public final void setMinimum(float minimum)
    {
        this.minimum = minimum;
    }
    
    public final float getMinimum()
    {
        return this.minimum;
    }
    
    public final void setMaximum(float maximum)
    {
        this.maximum = maximum;
    }
    
    public final float getMaximum()
    {
        return this.maximum;
    }
    
    public final void setSpread(float spread)
    {
        this.spread = spread;
    }
    
    public final float getSpread()
    {
        return this.spread;
    }
    
    public final void setMedian(float median)
    {
        this.median = median;
    }
    
    public final float getMedian()
    {
        return this.median;
    }
    
    public final void setVariance(float variance)
    {
        this.variance = variance;
    }
    
    public final float getVariance()
    {
        return this.variance;
    }
    
    public final void setDeviation(float deviation)
    {
        this.deviation = deviation;
    }
    
    public final float getDeviation()
    {
        return this.deviation;
    }
    
    public final void setLowCount(int lowCount)
    {
        this.lowCount = lowCount;
    }
    
    public final int getLowCount()
    {
        return this.lowCount;
    }
    
    public final void setHighCount(int highCount)
    {
        this.highCount = highCount;
    }
    
    public final int getHighCount()
    {
        return this.highCount;
    }
    
    public final void setNormalCount(int normalCount)
    {
        this.normalCount = normalCount;
    }
    
    public final int getNormalCount()
    {
        return this.normalCount;
    }
    
    public final void setAbnormalCount(int abnormalCount)
    {
        this.abnormalCount = abnormalCount;
    }
    
    public final int getAbnormalCount()
    {
        return this.abnormalCount;
    }
    
    public final void setUnknownCount(int unknownCount)
    {
        this.unknownCount = unknownCount;
    }
    
    public final int getUnknownCount()
    {
        return this.unknownCount;
    }
    
    public final List getItems()
    {
        return this.items;
    }
}
