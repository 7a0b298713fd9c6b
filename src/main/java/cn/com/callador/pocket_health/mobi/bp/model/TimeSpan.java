package cn.com.callador.pocket_health.mobi.bp.model;

/**
 * 时间片
 */
public final class TimeSpan {

    
    /**
     * Indices and millis are set independently. Nothing keeps them consistent or ordered start
     * before end.
     */
    private long startMillis;
    private int startIndex;
    private long endMillis;
    private int endIndex;
    public final long getStartMillis() {
        return startMillis;
    }
    public final void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }
    public final void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }
    public final long getEndMillis() {
        return endMillis;
    }
    public final void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }
    public final void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }
    public final int getStartIndex() {
        return startIndex;
    }
    public final int getEndIndex() {
        return endIndex;
    }
    
    
}
