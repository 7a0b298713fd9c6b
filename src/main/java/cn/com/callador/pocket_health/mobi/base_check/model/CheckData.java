/*
 * Data holder for one check item's settings: a kind, a sort order, name, label, remark and hint
 * text, a unit code and a precision, an int min/max value pair, a float min/max range pair and a
 * color int. Each setter stores its argument as given, and the matching getter returns it. Nothing
 * checks ranges, so min may exceed max and strings may be null.
 */
package cn.com.callador.pocket_health.mobi.base_check.model;

public final class CheckData
{
    /**
     * Until set, int and float fields read 0 and String fields read null.
     */
    private int kind;
    private int sortOrder;
    private String name;
    private String label;
    private String remark;
    private int unitCode;
    private int precision;
    /**
     * The value bounds are ints while the range bounds below are floats, and the two pairs are
     * stored independently: setMinValue(60) leaves minRange at whatever it held.
     */
    private int minValue;
    private int maxValue;
    private float minRange;
    private float maxRange;
    private int color;
    private String hint;
    
    public final void setKind(int kind)
    {
        this.kind = kind;
    }
    
    public final int getKind()
    {
        return this.kind;
    }
    
    public final void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }
    
    public final int getSortOrder()
    {
        return this.sortOrder;
    }
    
    public final void setName(String name)
    {
        this.name = name;
    }
    
    public final String getName()
    {
        return this.name;
    }
    
    public final void setLabel(String label)
    {
        this.label = label;
    }
    
    public final String getLabel()
    {
        return this.label;
    }
    
    public final void setRemark(String remark)
    {
        this.remark = remark;
    }
    
    public final String getRemark()
    {
        return this.remark;
    }
    
    public final void setUnitCode(int unitCode)
    {
        this.unitCode = unitCode;
    }
    
    public final int getUnitCode()
    {
        return this.unitCode;
    }
    
    public final void setPrecision(int precision)
    {
        this.precision = precision;
    }
    
    public final int getPrecision()
    {
        return this.precision;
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
    
    public final void setMinRange(float minRange)
    {
        this.minRange = minRange;
    }
    
    public final float getMinRange()
    {
        return this.minRange;
    }
    
    public final void setMaxRange(float maxRange)
    {
        this.maxRange = maxRange;
    }
    
    public final float getMaxRange()
    {
        return this.maxRange;
    }
    
    public final void setColor(int color)
    {
        this.color = color;
    }
    
    public final int getColor()
    {
        return this.color;
    }
    
    public final void setHint(String hint)
    {
        this.hint = hint;
    }
    
    public final String getHint()
    {
        return this.hint;
    }
}
