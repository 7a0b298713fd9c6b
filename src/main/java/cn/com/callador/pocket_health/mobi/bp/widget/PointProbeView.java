/*
 * Draws a line chart of a list of float values into a bitmap that is rebuilt on every draw, over a
 * background built once from a tiled dot image with a cross image centered on it. The values are
 * scaled between their own minimum and maximum and joined as a white polyline. Each index in
 * highlightIndexes is marked with a filled circle, and a ChartLayout for it is stored in
 * probePoints. Callers supply data through setValues and then let the view redraw.
 */
package cn.com.callador.pocket_health.mobi.bp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PointProbeView extends View {

	private Bitmap cacheBitmap;
	private Bitmap backgroundBitmap;

	private List values;
	private List probePoints;
	private List highlightIndexes;
	private int selectedIndex;

	public PointProbeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setValues(List values) {
		this.values = values;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The lock keeps the cache bitmap and probePoints from being swapped or cleared while
		// another thread holds this view's monitor.
		synchronized (this) {

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			// The previous frame's bitmap is released so that a new one sized to the current width
			// and height is built below.
			if (cacheBitmap != null) {
				cacheBitmap.recycle();
				cacheBitmap = null;
			}

			if (cacheBitmap == null) {
				cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas cacheCanvas = new Canvas(cacheBitmap);

				// probePoints is emptied on each draw, so it only ever holds the points of the
				// latest frame.
				if (probePoints == null) {
					probePoints = new ArrayList();
				} else {
					probePoints.clear();
				}

				// The background is built on the first draw only and reused afterwards, so it
				// keeps the size the view had at that time.
				if (backgroundBitmap == null) {
					int width = getWidth();
					int height = getHeight();
					backgroundBitmap = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
					Canvas backgroundCanvas = new Canvas(backgroundBitmap);
					Paint backgroundPaint = new Paint();
					Bitmap dot = BitmapFactory.decodeResource(
							getResources(), R.drawable.wave_form_bg_dot);

					// Tile the dot pattern over the whole view
					int x = 0;

					int y = 0;
					while (x < width) {
						y = 0;
						for (; y < height; y += dot
								.getHeight()) {
							backgroundCanvas.drawBitmap(dot, x, y,
									backgroundPaint);
						}
						x += dot.getWidth();
					}
					Bitmap cross = BitmapFactory.decodeResource(
							getResources(), R.drawable.wave_form_cross_bg);
					int crossX = (getWidth() - cross.getWidth()) / 2;
					int crossY = (getHeight() - cross.getHeight()) / 2;
					backgroundCanvas.drawBitmap(cross, (float) crossX,
							(float) crossY, backgroundPaint);
				}

				if (backgroundBitmap != null) {
					cacheCanvas.drawBitmap(backgroundBitmap, 0.0f, 0.0f, paint);
				}
				if (values != null) {
					// The scan finds the data range, for example min 2 and max 8 for the values 5,
					// 2, 8.
					float max = -Float.MAX_VALUE;
					float min = Float.MAX_VALUE;
					Iterator iterator = values.iterator();
					do {
						if (!iterator.hasNext()) {
							break;
						}
						float value = ((Float) iterator.next())
								.floatValue();
						if (max < value) {
							max = value;
						}
						if (min <= value) {
							continue;
						}
						min = value;
					} while (true);

					// A flat series would make max − min zero and divide by zero below; with all
					// values at 5 the range becomes 5..6, and every point sits on baseY.
					if (max == min) {
						max = min + 1.0f;
					}

					Path path = new Path();
					// With a height of 200, margin is 40 and baseY is 180, so the minimum is drawn
					// at y 180 and the maximum at 180 − 160 = 20.
					float margin = (getHeight()) * 0.2f;
					float baseY = ((float) getHeight()) - margin / 2.0f;
					int i = 0;
					// The first three values are skipped; value i is drawn at x = width × i /
					// size, so the line starts at 3/size of the width.
					for (i = 3; i < values.size(); ++i) {
						float fraction = ((float) i)
								* 1.0f
								/ ((float) values.size());
						float x = ((float) this.getWidth()) * fraction;
						float y = baseY
								- (((Float) values.get(i)).floatValue() - min)
								/ (max - min) * (getHeight() / 1.0f - margin);
						if (i == 3) {
							path.moveTo(x, y);
							continue;
						}
						path.lineTo(x, y);
					}

					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(getResources().getDisplayMetrics().density
							* 1.0f);
					paint.setColor(-1);
					cacheCanvas.drawPath(path, paint);

					if (highlightIndexes != null) {
						i = 0;
						while (highlightIndexes != null && i < highlightIndexes.size()) {
							int index = ((Integer) highlightIndexes.get(i))
									.intValue();
							if (i < values.size()) {
								// The x position uses the same index/size fraction as the
								// polyline, shifted 1 px left.
								float x = (float) index * 1.0f / ((float) values
										.size()) * ((float) getWidth()) - 1.0f;
								float y = baseY
										- (((Float) values.get(index)).floatValue() - min)
										/ (max - min) * (getHeight() / 1.0f - margin);
								// The point whose index equals selectedIndex is filled with a
								// different color from the other highlighted points.
								if (this.selectedIndex == index) {
									paint.setColor(-16711681);
								} else {
									paint.setColor(-16711936);
								}
								paint.setStyle(Paint.Style.FILL);
								cacheCanvas.drawCircle(x, y, 3.0f
												* getResources().getDisplayMetrics().density, paint);
								// The circle's center, its index (as count) and its value (as
								// step) are recorded in probePoints.
								ChartLayout layout = new ChartLayout();
								layout.setOriginX(x);
								layout.setOriginY(y);
								layout.setCount(index);
								layout.setStep(((Float) values.get(index)).floatValue());
								probePoints.add(layout);
							}
							i++;
						}
					}
				}
			}

			// The finished frame is copied onto the view's canvas in one call.
			canvas.drawBitmap(cacheBitmap, 0.0f, 0.0f, paint);
		}
	}

}
