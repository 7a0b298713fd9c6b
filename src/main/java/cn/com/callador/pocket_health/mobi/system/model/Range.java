/*
 * Holds an int min and max, each 0 until set; nothing checks that min stays at or below max, so
 * callers must keep that order.
 */
package cn.com.callador.pocket_health.mobi.system.model;

public final class Range
{
    private int min;
    private int max;

    public final int getMin() {
        return min;
    }

    public final void setMin( int min ) {
        this.min = min;
    }

    public final int getMax() {
        return max;
    }

    public final void setMax( int max ) {
        this.max = max;
    }
}
