/*
 * Paints an optional overlay bitmap over the normal ImageView content: updateBitmap keeps a scaled
 * copy with its offset, onDraw paints it after the base image, and setImageBitmap clears it when
 * the base image is replaced.
 */
package cn.com.callador.pocket_health.mobi.intelligence.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 智能项目图片显示控件
 *
 */
public class IntelligenceItemImage extends ImageView {
    private Bitmap bitmap;
    private int offsetX;
    private int offsetY;
    
    public IntelligenceItemImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void updateBitmap(Bitmap input, int offsetX, int offsetY, float scaleRate) {
        Matrix m = new Matrix();
        m.setScale(scaleRate, scaleRate);
        
        // A null input clears the overlay; scaleRate is kept as well because it also multiplies
        // the offsets at draw time.
        if(input != null) {
        	bitmap = Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), m, true);
        } else {
        	bitmap = null;
        }
        
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scaleRate;
        this.postInvalidate();
    }
    
    private float scale;
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if(bitmap != null) {
            // 按缩放比例计算偏移
            Paint p = new Paint();
            p.setAntiAlias(true);
            
            // Offsets are given unscaled, so offset (10, 20) at scale 1.5 puts the overlay's
            // top-left at (15, 30).
            canvas.drawBitmap(this.bitmap, scale * offsetX, scale * offsetY, p);
        }
    }
    
    /**
     * 更新图片，并清除叠加的图片
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        // Clearing goes through updateBitmap, which also schedules a redraw.
        this.updateBitmap(null, 0, 0, 0);
        super.setImageBitmap(bm);
    }
}
