/*
 * SurfaceView that keeps a rolling window of waveform samples for a drawing thread. submitSample
 * hands values to a SampleDispatcher that is built with this view as its listener. onSample
 * appends under this object's lock, trims the oldest entries down to maxSamples and sets
 * needsRedraw. surfaceCreated starts the draw and dispatch threads, and surfaceDestroyed stops
 * them. submitSample relies on sampleThread, which exists only after surfaceCreated has run.
 */
package cn.com.callador.pocket_health.mobi.bp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.com.callador.pocket_health.mobi.base_check.widget.SampleDispatcher;
import cn.com.callador.pocket_health.mobi.base_check.widget.SampleListener;

import java.util.ArrayList;
import java.util.List;

public class WeveFormView extends SurfaceView implements SurfaceHolder.Callback, SampleListener {

	private SurfaceHolder surfaceHolder;
	private WaveFormThread drawThread;
	private SampleDispatcher sampleThread;

	float amplitude = 1.0f;
	List<Float> samples;
	int maxSamples = 625;
	long droppedCount;
	boolean needsRedraw = true;
	int[] waveColors = {Color.parseColor("#00ff00"), Color.parseColor("#fafc68")};
	float waveOffset = 80.0F;
	Bitmap frameBitmap = null;

	public final void shrinkWindow() {
		// The window drops from 625 to 312 samples; the extra old samples are trimmed on the next
		// onSample.
		maxSamples = 312;
	}

	@Override
	public final void onSample(final float value) {

		synchronized (this) {
			samples.add(Float.valueOf(value));
			// With maxSamples 625, the 626th sample removes the oldest one and raises droppedCount
			// to 1.
			while (samples.size() > maxSamples) {
				samples.remove(0);
				droppedCount += 1;
			}
			needsRedraw = true;
		}

	}

	public final void submitSample(float value) {
		sampleThread.enqueue(value);
	}

	// 开始一次重绘：清除重绘标记，新的样本到来时再置位
	final void drawGrid() {
		needsRedraw = false;
	}

	public final void setWaveOffset(final float waveOffset) {
		this.waveOffset = waveOffset;
	}

	public WeveFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		samples = new ArrayList();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			// New thread objects are created on each surface creation, so a surface that is
			// recreated gets fresh threads.
			drawThread = new WaveFormThread(this, surfaceHolder);
			sampleThread = new SampleDispatcher(this);
			if (!drawThread.getRunning()) {
				drawThread.setRunning(true);
				drawThread.start();
			}
			if (!sampleThread.isRunning()) {
				sampleThread.setRunning(true);
				sampleThread.start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// A redraw is forced so the new surface gets a first frame even before new samples arrive.
		needsRedraw = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			if (drawThread != null) {
				drawThread.setRunning(false);
				// join waits for the draw thread to end before frameBitmap is recycled below, so
				// that bitmap is not recycled while the thread is still drawing; the dispatcher is
				// only told to stop.
				drawThread.join();
			}
			if (sampleThread != null) {
				sampleThread.setRunning(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (frameBitmap != null) {
			frameBitmap.recycle();
			frameBitmap = null;
		}
		drawThread = null;
	}
}
