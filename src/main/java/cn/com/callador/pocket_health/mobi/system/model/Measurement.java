/*
 * Holds a sample index and two float readings, each set independently by its own setter; nothing
 * ties them together, and each stays 0 until set.
 */
package cn.com.callador.pocket_health.mobi.system.model;

public final class Measurement
{
    private int sampleIndex;
    private float value;
    private float ratio;

    public final float getSampleIndex() {
        return value;
    }

    public final void setValue(final float value) {
    	this.value = value;
    }

    public final void setSampleIndex( int sampleIndex ) {
        this.sampleIndex = sampleIndex;
    }

    public final float getValue() {
        return ratio;
    }

    public final void setRatio(final float ratio) {
    	this.ratio = ratio;
    }

}
