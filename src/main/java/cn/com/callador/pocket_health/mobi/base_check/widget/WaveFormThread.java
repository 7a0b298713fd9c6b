/*
 * Draws a waveform chart onto a SurfaceHolder in a loop while setRunning(true) is in effect. Each
 * pass draws only when the chart's running flag has been set by new data, and clears that flag
 * first, so an idle chart sleeps instead of redrawing. A frame draws a cached background of tiled
 * dots with a centred cross image and scales the samples between their min and max. It then plots
 * them as right-aligned line segments (gain 1) or as a ring-buffer path rotated by the chart's
 * index (gain 2), and ends with a level bar in the left gutter. The thread reads the chart's
 * fields directly, and those fields are shared with the view.
 */
package cn.com.callador.pocket_health.mobi.base_check.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.SurfaceHolder;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class WaveFormThread extends Thread
{
    /**
     * Volatile, so a setRunning call from another thread stops the loop at its next check.
     */
    private volatile boolean running;

    private SurfaceHolder holder;

    /**
     * Package-visible, and read field by field every frame: background, samples, capacity, index,
     * gain, scale, lineWidth, samplesPerFrame and tag.
     */
    final WaveformView chart;

    public WaveFormThread(WaveformView v, SurfaceHolder h)
    {
        chart = v;
        holder = h;
    }

    public final void setRunning(boolean b)
    {
        running = b;
    }

    public final boolean getRunning() {
        return running;
    }

    @Override
    public final void run()
    {
        // The channel count is read once from the comma-separated tag, and each channel gets
        // getHeight()/totalCh pixels of vertical space (integer division). A tag of "a,b" gives 2.
        // Changing the tag after start has no effect on this thread.
        int totalCh = chart.tag.split(",").length;
        
        while (running) {
        	
        	// With no frame pending, the thread sleeps and checks again, so the loop does not
        	// spin.
        	if (!chart.running) {
        		try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
        	
            // 画这一帧：标记清除，新的采样到来(onSample)时再置位
            chart.running = false;
            Canvas canvas = null;
            try
            {
                // Locking on the holder keeps this lock, draw and unlock sequence from
                // interleaving with other code that synchronizes on the same holder.
                synchronized (holder)
                {
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);

                    // lockCanvas gives null when the surface is not ready. The return then ends
                    // the whole thread, not just this frame. The finally block still runs, but it
                    // has nothing to unlock.
                    canvas = holder.lockCanvas();
                    if(canvas == null)
                        return;

                    // 背景只生成一次：点阵平铺，中间叠加十字图
                    if (chart.background == null)
                    {
                        // The cached background takes the view's size at the first draw. If the
                        // view is later resized, the bitmap keeps its old size unless
                        // chart.background is set back to null.
                        int width = chart.getWidth();
                        int height = chart.getHeight();

                        chart.background = Bitmap.createBitmap(width, height,

                        Bitmap.Config.ARGB_8888);

                        Canvas bg = new Canvas(chart.background);

                        Paint bgPaint = new Paint();

                        Bitmap bit2 = BitmapFactory.decodeResource(chart.getResources(), R.drawable.wave_form_bg_dot);

                        // Tiles the dot image from the top-left corner, so the last row and column
                        // may be clipped at the edges.
                        for (int w = 0; w < width; w += bit2.getWidth())
                            for (int h = 0; h < height; h += bit2.getHeight())
                                bg.drawBitmap(bit2, w, h, bgPaint);

                        Bitmap bit3 = BitmapFactory.decodeResource(chart.getResources(), R.drawable.wave_form_cross_bg);
                        bg.drawBitmap(bit3, (chart.getWidth() - bit3.getWidth()) / 2, (chart.getHeight() - bit3.getHeight()) / 2, bgPaint);
                    }

                    if (chart.background != null)
                        canvas.drawBitmap(chart.background, 0, 0, paint);

                    // min starts very high and max very low, so the first sample replaces both.
                    float min = 2.1474836E9f, max = -2.1474836E9f;
                    if (chart.samples != null && chart.samples.size() > 0)
                    {
                        for (int i = 0; i < chart.samples.size(); i++)
                        {
                            float sample = chart.samples.get(i);
                            if (max < sample)
                                max = sample;
                            if (min > sample)
                                min = sample;
                        }
                        // 所有采样相等时范围为 0，放宽 1 以免除以 0
                        if (max == min)
                            max = min + 1;

                        paint.setColor(0xFF00FF00);

                        // samplesPerFrame acts as the percentage of each channel's height used for
                        // plotting. With a view height of 400, one channel and samplesPerFrame 20:
                        // height = 320, start = 160, basicY = 240, and the plot span
                        // getHeight()/totalCh - height is 80 pixels.
                        float height = chart.getHeight() * ((100.0f - chart.samplesPerFrame) / 100.0f);

                        float start = height / 2;
                        float basicY = chart.getHeight() - start;

                        // lineWidth is in dp and is turned into pixels by multiplying by the
                        // screen density.
                        paint.setStrokeWidth(chart.lineWidth * chart.getResources().getDisplayMetrics().density);

                        // offsetX reserves a left gutter of 24 × scale pixels, which is where the
                        // level bar is drawn.
                        float offsetX = 24 * chart.scale;
                        if (chart.gain == 1)
                        {
                            // Right-aligns the samples so the newest one lands at the full
                            // capacity slot. With capacity 100 and 60 samples, j = 40, and sample
                            // k is drawn at x fraction (41+k)/100, so sample 59 ends at 1.0. The
                            // segments are drawn newest first.
                            int j = chart.capacity - chart.samples.size();
                            for (int i = chart.samples.size() - 1; i > 0; i--)
                            {
                                float preX = (j + i) * 1f / chart.capacity;
                                preX = (chart.getWidth() - 5) * preX;
                                float preY = (chart.samples.get(i - 1) - min) / (max - min);
                                // Here y grows downward, so a larger value plots lower. Gain 2
                                // instead subtracts from basicY.
                                preY = (chart.getHeight() / totalCh - height) * preY;

                                float afterX = (j + i + 1) * 1f / chart.capacity;
                                afterX = (chart.getWidth() - 5) * afterX;
                                float afterY = (chart.samples.get(i) - min) / (max - min);
                                afterY = (chart.getHeight() / totalCh - height) * afterY;

                                canvas.drawLine(10 + preX, start + preY, 10 + afterX, start + afterY, paint);
                            }
                        }
                        else if (chart.gain == 2)
                        {
                            // 环形缓冲：从 index 开始映射横坐标，回绕时另起一段路径
                            Path path = null;
                            float lastx = 0;
                            // When the buffer is full, the first two samples are not drawn.
                            int result = (chart.samples.size() == chart.capacity) ? 2 : 0;
                            for (int i = result; i < chart.samples.size(); i++)
                            {
                                // Slot j rotates sample i by chart.index. With size 5 and index 3,
                                // samples 0 to 4 land in slots 3, 4, 0, 1, 2, and the drop to slot
                                // 0 starts a new path.
                                int j = (chart.index + i) % chart.samples.size();
                                float afterX = j * 1f / chart.capacity;
                                afterX = (chart.getWidth() - offsetX - 10) * afterX;
                                float afterY = (chart.samples.get(i) - min) / (max - min);
                                afterY = basicY - afterY * (chart.getHeight() / totalCh - height);

                                // A new path starts at the first drawn sample and whenever the
                                // slot wraps to 0.
                                if (!(i != result && j != 0))
                                {
                                    path = new Path();
                                    path.moveTo(offsetX + afterX + 5, afterY);
                                }
                                else
                                {
                                    // The path is stroked at the last slot, at the last sample, or
                                    // when x moves backwards. After a backward jump, a fresh path
                                    // starts at the current point, so no line is drawn across the
                                    // wrap.
                                    if (j == chart.samples.size() - 1 || i == chart.samples.size() - 1
                                            || lastx > afterX)
                                    {
                                        paint.setStyle(Paint.Style.STROKE);
                                        paint.setColor(chart.getResources().getColor(R.color.health_chart_line));

                                        if (lastx <= afterX)
                                            path.lineTo(offsetX + afterX + 5, afterY);
                                        canvas.drawPath(path, paint);
                                        if (lastx > afterX)
                                        {
                                            path = new Path();
                                            path.moveTo(offsetX + afterX + 5, afterY);
                                        }
                                    }
                                    else
                                    {
                                        path.lineTo(offsetX + afterX + 5, afterY);
                                    }
                                }

                                lastx = afterX;
                            }
                        }

                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(chart.getResources().getColor(R.color.health_chart_line));

                        // 从末尾向前找最近的一个波谷和波峰
                        float lastMax = -1;
                        float lastMin = -1;
                        // Walks from the second-to-last sample down to index 2, looking for the
                        // nearest strict local trough and peak. It stops once both are found.
                        for (int i = chart.samples.size() - 2; i > 1; i--)
                        {
                            if (lastMin == -1 && chart.samples.get(i) < chart.samples.get(i + 1)
                                    && chart.samples.get(i) < chart.samples.get(i - 1))
                                lastMin = chart.samples.get(i);

                            if (lastMax == -1 && chart.samples.get(i) > chart.samples.get(i + 1)
                                    && chart.samples.get(i) > chart.samples.get(i - 1))
                            	lastMax = chart.samples.get(i);

                            if (lastMin != -1 && lastMax != -1)
                                break;
                        }

                        // Falls back to the full min–max range when neither extremum was found, or
                        // when the newest sample lies outside the trough-to-peak range.
                        if (lastMin == -1 && lastMax == -1 || chart.samples.get(chart.samples.size() - 1) < lastMin
                                || chart.samples.get(chart.samples.size() - 1) > lastMax)
                        {
                            lastMin = min;
                            lastMax = max;
                        }

                        // 左侧电平条，高度随最新采样值变化
                        float rectHeight = chart.getHeight() / 7.5f;
                        float bottom = rectHeight + 12;
                        float rectTop = bottom - rectHeight
                                * (1 - (chart.samples.get(chart.samples.size() - 1) - lastMin) / (lastMax - lastMin));
                        // The bar covers the middle half of the offsetX gutter, shifted right by 5
                        // px.
                        float rectRight = offsetX * 3 / 4 + 5;
                        canvas.drawRect(offsetX / 4 + 5, rectTop, rectRight, bottom, paint);
                    }
                }
            }
            catch(Exception e)
            {
                // Any drawing exception is printed, and the loop goes on to the next frame.
                e.printStackTrace();
            }
            finally
            {
                // The canvas is posted even after an exception, so the surface is not left locked.
                if(canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }
            try
            {
                // Frames are paced at about 150 ms plus the time taken to draw.
                Thread.sleep(150);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }
}
