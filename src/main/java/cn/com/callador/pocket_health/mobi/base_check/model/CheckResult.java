/*
 * Holds one result line: an int type, a title, a unit string, a float value, an int flag, a
 * description, an int status and a count. Each setter stores its argument unchanged and each
 * getter returns it. The value and the unit are separate fields, so changing the unit does not
 * rescale the value.
 */
package cn.com.callador.pocket_health.mobi.base_check.model;

public final class CheckResult
{
    private int type;
    
    private String title;
    
    private String unit;
    
    private float value;
    
    /**
     * flag and status are separate ints with no link between them, and both read 0 until set.
     */
    private int flag;
    
    private String description;
    
    private int status;
    
    /**
     * count starts at 0 and changes only through setCount; nothing here increments it.
     */
    private int count;
    
    public final void setType(int type)
    {
        this.type = type;
    }
    
    public final int getType()
    {
        return this.type;
    }
    
    public final void setTitle(String title)
    {
        this.title = title;
    }
    
    public final String getTitle()
    {
        return this.title;
    }
    
    public final void setUnit(String unit)
    {
        this.unit = unit;
    }
    
    public final String getUnit()
    {
        return this.unit;
    }
    
    public final void setValue(float value)
    {
        this.value = value;
    }
    
    public final float getValue()
    {
        return this.value;
    }
    
    public final void setFlag(int flag)
    {
        this.flag = flag;
    }
    
    public final int getFlag()
    {
        return this.flag;
    }
    
    public final void setDescription(String description)
    {
        this.description = description;
    }
    
    public final String getDescription()
    {
        return this.description;
    }
    
    public final void setStatus(int status)
    {
        this.status = status;
    }
    
    public final int getStatus()
    {
        return this.status;
    }
    
    public final void setCount(int count)
    {
        this.count = count;
    }
    
    public final int getCount()
    {
        return this.count;
    }
}
