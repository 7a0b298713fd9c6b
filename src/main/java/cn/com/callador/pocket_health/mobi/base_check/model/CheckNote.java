/*
 * Holds a note with a name, its text and an int kind, each stored unchecked by its setter and
 * returned unchanged by its getter; unset strings read null and kind reads 0.
 */
package cn.com.callador.pocket_health.mobi.base_check.model;

public final class CheckNote
{
    private String name;
    private String text;
    private int kind;
    
    public final void setName(String name)
    {
        this.name = name;
    }
    
    public final String getName()
    {
        return this.name;
    }
    
    public final void setText(String text)
    {
        this.text = text;
    }
    
    public final String getText()
    {
        return this.text;
    }
    
    public final void setKind(int kind)
    {
        this.kind = kind;
    }
    
    public final int getKind()
    {
        return this.kind;
    }
}
