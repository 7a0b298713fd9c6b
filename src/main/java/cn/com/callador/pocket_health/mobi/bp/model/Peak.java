/*
 * Pairs a value with an integer index. processSamples matches peaks only by index and never reads
 * the value.
 */
package cn.com.callador.pocket_health.mobi.bp.model;

/**
 * 峰值
 */
public final class Peak {
    
    private int index;
    private float value;
    public Peak(float value, int index) {
        this.value = value;
        this.index = index;
    }
    public final float getValue() {
        return value;
    }
    public final int getIndex() {
        return index;
    }
}
