/*
 * Draws the astigmatism result as two labelled colour bands, with a marker bitmap over one of
 * them. Callers must call loadBitmaps and set scale and value before the view is measured or
 * drawn, because onMeasure and onDraw read hereBitmap1 and scale. value is the view's width in
 * pixels, and each horizontal position is a fraction of it; side picks which band gets the marker.
 */
package cn.com.callador.pocket_health.mobi.astigmatism.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class AstigmatismBar extends View {

    private Bitmap hereBitmap1;
    private Bitmap hereBitmap2;

    private float value;
    private float scale;
    private int side;
    private float offset;

    public AstigmatismBar(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    // 加载位图
    public final void loadBitmaps() {

        // 第一个光标
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(
                R.drawable.at_here1)).getBitmap();

        Matrix matrix = new Matrix();

        // Both factors come out as width / width = 1, so the matrix copies the bitmap unscaled.
        float scaleValue = bitmap.getWidth();
        float newWidth = scaleValue; // 缩放后的尺寸
        float scaleWidth = (newWidth / bitmap.getWidth()); // 宽度放大倍数

        scaleValue = bitmap.getWidth();
        float newHeight = scaleValue;
        float scaleHeight = (newHeight / bitmap.getWidth()); // 高度放大倍数

        matrix.setScale(scaleWidth, scaleHeight); // 设置缩放尺寸

        hereBitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, false); // 创建新图片

        // 第二个光标
        bitmap = ((BitmapDrawable) getResources().getDrawable(
                R.drawable.at_here2)).getBitmap();

        // The second marker reuses the same matrix, so it is also copied at its own size.
        hereBitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, false);
    }

    // 设置宽度
    public final void setValue(float value) {
        offset = 0;
        this.value = value;
    }

    // 设置方向
    public final void setSide(int side) {
        this.side = side;
    }

    // 设置缩放因子
    public final void setScale(float scale) {
        this.scale = scale;
    }

    // 重载 onDraw()
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint p = new Paint();
        p.setTextSize(16 * scale);
        float offsetY = 36 * scale;
        // h is the height of one text line, and the marker is drawn a quarter of it below the top.
        float h = (p.getFontMetrics().bottom - p.getFontMetrics().top);

        // 绘制色阶条
        String[] lbl_level = getResources().getStringArray(
                R.array.astigmatism_result);

        // 第一个色阶
        ChartUtils.drawBar(canvas, getContext(), p, value * 0.05f,
                (int) hereBitmap1.getHeight(), value * 0.45f, (int) (2 + offsetY),
                0, 2, "" + getResources().getColor(R.color.good_color),
                lbl_level[1]);

        // 第二个色阶
        ChartUtils.drawBar(canvas, getContext(), p, value * 0.5f,
                (int) hereBitmap1.getHeight(), value * 0.45f, (int) (2 + offsetY),
                1, 2, "" + getResources().getColor(R.color.level_3_color),
                lbl_level[0]);

        // With value 400, the first band spans 20 to 200 px and the second 200 to 380. Side 0 puts
        // hereBitmap2's left edge at 110, the first band's midpoint; otherwise hereBitmap1's right
        // edge sits at 290, the second band's midpoint.
        if (side == 0) {
            canvas.drawBitmap(hereBitmap2, value * 0.275f, h / 4, p);
        } else {
            canvas.drawBitmap(hereBitmap1, value * 0.725f - hereBitmap1.getWidth(), h / 4, p);
        }
    }

    // 重载 onMeasure()
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float offsetY = 36 * scale;

        // The measure specs are ignored: width is value and height is the marker height plus 46 *
        // scale, e.g. 40 + 46 * 1.5 = 109 px.
        super.setMeasuredDimension((int) value,
                (int) (hereBitmap1.getHeight() + offsetY + 10 * scale));
    }
}
