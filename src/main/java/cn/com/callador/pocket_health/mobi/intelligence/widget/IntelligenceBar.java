/*
 * Draws a three-segment score bar across the full display width, with a marker above the segment
 * that matches the score and the scale labels 0, 80, 94 and 100 below it. onMeasure reserves
 * height for the marker, the bar and one line of labels. onDraw places everything as fractions of
 * the display width, using the marker bitmaps inherited from BaseBarView. setScore only stores the
 * value, so the marker moves at the next draw.
 */
package cn.com.callador.pocket_health.mobi.intelligence.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.widget.BaseBarView;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 进度组件
 *
 */
public class IntelligenceBar extends BaseBarView {
    public IntelligenceBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float score;
    
    public final void setScore(float score) {
        this.score = score;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        Paint p = new Paint();
        // Sizes are dp scaled by density: at density 2 the text is 32 px and each bar is drawn 74
        // px high (72 plus 2).
        p.setTextSize(16 * this.getResources().getDisplayMetrics().density);
        float textH = 36 * this.getResources().getDisplayMetrics().density;
        float markSize = p.getFontMetrics().bottom - p.getFontMetrics().top;
        // The intelligence_result array needs at least three entries, one for each segment.
        String[] results = this.getResources().getStringArray(R.array.intelligence_result);
        
        // Segments start at 5%, 28% and 65.5% of the width, so on a 1080 px screen the first
        // starts at 54 px and the second at 302.4 px; each call passes its index out of 3 with its
        // grade title and result text.
        int width = this.getResources().getDisplayMetrics().widthPixels;
        ChartUtils.drawBar(canvas, this.getContext(), p,
        		width * 0.05f, rightMarker.getHeight(),
        		width * 0.275f, (int) (textH + 2),
        		0, 3, this.getResources().getString(R.string.intelligence_grade_0), results[0]);
        
        ChartUtils.drawBar(canvas, this.getContext(), p,
        		width * 0.28f, rightMarker.getHeight(),
        		width * 0.375f, (int) (textH + 2),
        		1, 3, this.getResources().getString(R.string.intelligence_grade_80), results[1]);
        
        ChartUtils.drawBar(canvas, this.getContext(), p,
        		width * 0.655f, rightMarker.getHeight(),
        		width * 0.275f,  (int) (textH + 2),
        		2, 3, this.getResources().getString(R.string.intelligence_grade_94), results[2]);
        
        // Below 80 the left marker sits at 18.75% of the width. From 80 to below 94 the right
        // marker ends at the middle. From 94 up it ends at 79.25%. For a score of 85 on 1080 px,
        // the marker's right edge is at 540 px.
        if(score < 80) {
        	canvas.drawBitmap(this.leftMarker, width * 0.1875f, markSize / 4, p);
        } else if(score < 94) {
        	canvas.drawBitmap(this.rightMarker, (width * 0.5f) - this.rightMarker.getWidth(), markSize / 4, p);
        } else {
        	canvas.drawBitmap(this.rightMarker, (width * 0.7925f) - this.rightMarker.getWidth(), markSize / 4, p);
        }

        // draw labels
        p.setColor(Color.WHITE);
        
        // Each label starts one "0" width right of its segment's start, and "100" ends two such
        // widths left of the 95% edge; all four share one y position below the bar.
        float gap = p.measureText("0");
        ChartUtils.drawAlignedText(canvas, p, "0", gap + width * 0.05f, rightMarker.getHeight() + markSize / 4 + textH + 2, 1);
        ChartUtils.drawAlignedText(canvas, p, "80", gap + width * 0.28f, rightMarker.getHeight() + markSize / 4 + textH + 2, 1);
        ChartUtils.drawAlignedText(canvas, p, "94", gap + width * 0.655f, rightMarker.getHeight() + markSize / 4 + textH + 2, 1);
        ChartUtils.drawAlignedText(canvas, p, "100", width * 0.95f - gap * 2, rightMarker.getHeight() + markSize / 4 + textH + 2, 1);
    }
    

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 计算高度
        float textH = 36 * this.getResources().getDisplayMetrics().density;
        
        Paint p = new Paint();
        p.setTextSize(16 * this.getResources().getDisplayMetrics().density);
        float markSize = p.getFontMetrics().bottom - p.getFontMetrics().top;
        
        super.setMeasuredDimension(this.getResources().getDisplayMetrics().widthPixels,
        		(int) (textH + rightMarker.getHeight() + markSize + 10 *this.getResources().getDisplayMetrics().density));
    }
}
