/*
 * Runs a background loop that repaints a waveform onto a SurfaceHolder about every 200 ms while
 * running is true. A pass draws only when the view's needsRedraw flag is set: it calls drawGrid,
 * locks the canvas and paints a cached dotted background with a centred cross. It then strokes the
 * view's samples as coloured paths scaled to fit between two heights. The holder is locked for the
 * whole paint and the view is locked while samples, droppedCount and maxSamples are read. A null
 * canvas ends the loop for good.
 */
package cn.com.callador.pocket_health.mobi.bp.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class WaveFormThread extends Thread {
	private SurfaceHolder holder;
	/**
	 * Volatile so that setRunning(false) from another thread is seen by the loop, which then stops
	 * after its current pass or sleep.
	 */
	private volatile boolean running;

	final WeveFormView view;

	public WaveFormThread(WeveFormView lineView, SurfaceHolder lineHolder) {
		this.view = lineView;
		this.holder = lineHolder;
	}

	public final void setRunning(boolean lineRunning) {
		this.running = lineRunning;
	}

	public final boolean getRunning() {
		return this.running;
	}

	@Override
	public final void run() {
		while (this.running) {
			// Idle polling: with nothing to redraw, the thread sleeps 200 ms and checks again
			// instead of locking the surface.
			if (!this.view.needsRedraw) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}

			this.view.drawGrid();
			// Declared outside the try so the finally block can post exactly the canvas that was
			// locked.
			Canvas c = null;
			try {
				synchronized (this.holder) {
					Paint segmentPaint = new Paint();
					segmentPaint.setAntiAlias(true);
					c = holder.lockCanvas();
					if (c != null) {
						// 绘制灰色格子背景
						if (view.frameBitmap == null) {
							// The background is built once at the view's size at that moment and
							// is reused by every later frame.
							int w = view.getWidth();
							int h = view.getHeight();
							view.frameBitmap = Bitmap.createBitmap(w, h,
									Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(view.frameBitmap);
							Paint pp = new Paint();
							Bitmap bitmap = BitmapFactory.decodeResource(view
									.getResources(),
									R.drawable.wave_form_bg_dot);

							// Tiles the dot image left to right and top to bottom by its own size,
							// and the last row and column may be clipped at the edges.
							for (int i = 0; i < w; i += bitmap.getWidth()) {
								for (int j = 0; j < h; j += bitmap.getHeight()) {
									canvas.drawBitmap(bitmap, i, j, pp);
								}
							}

							bitmap = BitmapFactory.decodeResource(view
									.getResources(),
									R.drawable.wave_form_cross_bg);
							// Centres the cross image: a width of 1000 and an image 200 wide give
							// x = 400.
							canvas.drawBitmap(
									bitmap,
									(view.getWidth() - bitmap.getWidth()) / 2,
									(view.getHeight() - bitmap.getHeight()) / 2,
									pp);
						}

						if (view.frameBitmap != null) {
							c.drawBitmap(view.frameBitmap, 0, 0, segmentPaint);
						}
						// onSample trims samples under the view's lock; read them under it too.
						synchronized (view) {
							//找最大及最小值以使图形垂直居中
							float maxValue = Integer.MIN_VALUE;
							float minValue = Integer.MAX_VALUE;

							for (int i = 0; i < view.samples.size(); i++) {
								float current = view.samples.get(i);
								maxValue = maxValue < current ? current : maxValue;
								minValue = minValue > current ? current : minValue;
							}

							float valueRange = maxValue - minValue;
							// If all samples are equal the range is 0, so it becomes 1 to avoid
							// dividing by zero, and the flat line sits at bottomY.
							if (valueRange == 0) {
								valueRange = 1;
							}

							// With height 400 and waveOffset 20, waveHeight is 320 and bottomY is
							// 240, so the smallest sample maps to y 240 and the largest to 240 -
							// 80 = 160.
							float waveHeight = view.getHeight()
									* ((100 - view.waveOffset) / 100f);
							float bottomY = view.getHeight() - waveHeight / 2;
							IndexedPath curPath = null;
							segmentPaint
									.setStrokeWidth(view.amplitude
											* view.getResources().getDisplayMetrics().density);
							segmentPaint.setStyle(Paint.Style.STROKE);
							float lastX = 0;
							for (int i = 0; i < view.samples.size(); i++) {
								// maxSamples samples fill one screen width, counted from
								// droppedCount, and wrap with %. For example, maxSamples 500, width
								// 1000 and index 750 give 1500 % 1000 = 500.
								float currentX = (view.droppedCount + i) * 1.0f
										/ view.maxSamples * view.getWidth()
										% view.getWidth();
								float currentY = bottomY
										- (view.samples.get(i) - minValue)
										/ valueRange * (view.getHeight() - waveHeight);

								//在首尾、每个周期起点及回绕处开始新的线段
								if (i == 0 || (view.droppedCount + i) % view.maxSamples == 0
										|| i == view.samples.size() - 1
										|| lastX > currentX) {
									// On closing a segment at the last sample, that point is added
									// first unless the x value wrapped or a new cycle starts
									// there. The finished path is then stroked in its own colour.
									if (curPath != null) {
										if (i == view.samples.size() - 1 && lastX <= currentX
												&& (view.droppedCount + i) % view.maxSamples != 0) {
											curPath.lineTo(currentX + 5, currentY);
										}
										segmentPaint.setColor(curPath.getIndex());
										c.drawPath(curPath, segmentPaint);
									}

									curPath = new IndexedPath(view, (byte) 0);
									// The colour alternates between waveColors[0] and
									// waveColors[1] each full screen: droppedCount + i = 750 with
									// maxSamples 500 is cycle 1, giving index 1.
									int colorIndex = (int) ((view.droppedCount + i) / view.maxSamples % 2);
									curPath.setIndex(view.waveColors[colorIndex]);
									// Every point is shifted 5 px right.
									curPath.moveTo(currentX + 5, currentY);
								} else {
									curPath.lineTo(currentX + 5, currentY);
								}

								// lastX lets the next sample detect a wrap, when x falls back
								// toward the left edge.
								lastX = currentX;
							}
						}
					} else {
						// lockCanvas returns null when the surface cannot be drawn on, which stops
						// the thread; c is null, so nothing is posted.
						break;
					}
				}
			} catch (Exception e1) {
				// Any failure while drawing is printed and the loop carries on, and the finally
				// block still posts a locked canvas.
				e1.printStackTrace();
			} finally {
				if (c != null) {
					this.holder.unlockCanvasAndPost(c);
				}
			}

			try {
				// Caps the frame rate at about five per second.
				Thread.sleep(200);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
