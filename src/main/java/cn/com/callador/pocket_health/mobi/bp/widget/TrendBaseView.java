/*
 * Shared base for the trend chart and its Y axis. It holds the value range (average, max, min and
 * a derived half range), the left margin and a cached bitmap, and it maps values to y positions so
 * that both views use the same scale once setRange has been called on each.
 */
package cn.com.callador.pocket_health.mobi.bp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;

import cn.com.callador.pocket_health.mobi.bp.calc.BpRecordUtil;

public class TrendBaseView extends View {

    protected static int defaultWidth = 140;
    protected static float minStep = 0.025f;
    // 图表高度（dp），由 TrendFrameView.setChartHeight 按外框高度设置
    protected float chartHeight = 240;

    protected int index;

    protected float average;
    protected float maxValue;
    protected float minValue;
    protected float halfRange;

    protected Bitmap cachedBitmap = null;
    protected float leftMargin = TrendBaseView.defaultWidth;

    public TrendBaseView(Context context) {
        super(context);
    }

    protected static float getTimeScale() {
        // The time scale is the factor from BpRecordUtil × 5 / 1000.
        return BpRecordUtil.getCalcFactor() * 5.0f / 1000f;
    }

    protected final float valueToY(final float value, final float padding) {
        // The range average ± halfRange is spread over the height minus padding at both ends, with
        // the low end at y = padding. With height 300, padding 20, average 0.32 and halfRange
        // 0.05, the value 0.32 maps to 150.
        float d = getHeight() - 2 * padding;
        float v = value - (average - halfRange);
        float r = halfRange * 2;
        return d * v / r + padding;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * A new height needs a new layout pass, so requestLayout is called as well as setting the
     * field.
     */
    public final void setChartHeight(final float chartHeight) {
        this.chartHeight = chartHeight;
        requestLayout();
    }

    public final float getLeftMargin() {
        return leftMargin;
    }

    public final void setLeftMargin(final float leftMargin) {
        this.leftMargin = leftMargin;
    }

    /**
     * halfRange starts at 0.05 and grows in steps of 0.025 until max and min both fit. For average
     * 0.32 with max 0.36 and min 0.30, 0.05 is enough. With max 0.40, it becomes 0.10.
     */
    public final void setRange(final float average, final float maxValue, final float minValue) {
        this.average = average;
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.halfRange = 2 * TrendBaseView.minStep;
        // Widen the range until both extremes fit around the average
        while (!(maxValue <= average + this.halfRange) || !(minValue >= average - this.halfRange)) {
            this.halfRange += TrendBaseView.minStep;
        }
    }

    public final void setIndex(final int index) {
        this.index = index;
    }

    protected final float getLabelWidth() {
        Paint mPaint = new Paint();
        mPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
        // The label width is 3.5 times the width of "A" at a 16 dp text size.
        return mPaint.measureText("A") * 3.5f;
    }

    public final Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    /**
     * The reference is cleared even if recycling throws, so getCachedBitmap returns null until a
     * new bitmap is built.
     */
    public final void recycleBitmap() {
        try {
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        cachedBitmap = null;
    }
}
