package cn.com.callador.pocket_health.mobi.base_check.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the most recent capacity samples for drawing. pushSample goes through the dispatcher,
 * while onSample adds a sample directly.
 */
public final class WaveformView extends SurfaceView implements SurfaceHolder.Callback, SampleListener {
	/** Set when the surface is created or a sample arrives; the render thread clears it as it draws a frame. */
	boolean running = true;
	/** Rendering thread. */
	private WaveFormThread renderThread;
	/** The main surfaceholder object. */
	private SurfaceHolder holder;
	/** Background image */
	Bitmap background = null;
	/** Maximum number of samples kept (250) */
	int capacity = 250;
	/** Current screen scale */
	float scale;
	/** List index */
	int index;
	/** Expansion coefficient */
	float gain = 2;
	/** List of samples */
	List<Float> samples;
	/** The number of samples to display per frame. */
	int samplesPerFrame = 30;
	/** The width of the line. */
	int lineWidth = 2;
	private float offset;
	private SampleDispatcher dispatcher;
	private List historyList = new ArrayList();
	private List markerList = new ArrayList();
	private List spanList = new ArrayList();
	String tag = "wave_form";

	/** 基本方法 */
	public WaveformView(Context context) {
		super(context);
		// 通过getHolder获取当前SurfaceView的控制器
		holder = getHolder();
		// 设置callback接口
		holder.addCallback(this);
		samples = new ArrayList<Float>();
	}

	public final void clearSamples() {
		synchronized (this) {
			this.index = 0;
			if (samples != null) {
				samples.clear();
			}
		}
	}

	@Override
	public final void onSample(float value) {
		synchronized (this) {
			samples.add(value);
			// index wraps at capacity: the 250th sample brings it back to 0.
			index = (index + 1) % capacity;
			// Oldest samples are dropped from the front, so the list holds the last capacity
			// values.
			while (samples.size() > capacity) {
				samples.remove(0);
			}
			running = true;
		}
	}

	public final void setSamplesPerFrame(int samplesPerFrame) {
		this.samplesPerFrame = samplesPerFrame;
	}

	public final void setScale(float scale) {
		this.scale = scale;
	}

	public final void setOffset(float offset) {
		this.offset = offset;
	}

	/**
	 * dispatcher is assigned only in surfaceCreated, so it must have run before this is called.
	 */
	public final void pushSample(float value) {
		dispatcher.enqueue(value);
	}

	/** Called immediately after the surface is first created. */
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		try {
			// New thread objects are made on each surface creation because a Thread can be started
			// only once.
			this.renderThread = new WaveFormThread(this, this.holder);
			dispatcher = new SampleDispatcher(this);
			if (!this.renderThread.getRunning()) {
				this.renderThread.setRunning(true);
				this.renderThread.start();
			}
			if (!dispatcher.isRunning()) {
				dispatcher.setRunning(true);
				dispatcher.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.running = true;
	}

	/** Callback invoked when surface changes */
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/** Callback invoked when the Surface has been destroyed and must no longer be touched. */
	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// The flags are cleared. The render thread is joined so that it has finished its frame
		// before the bitmap is recycled.
		try {
			if (this.renderThread != null) {
				this.renderThread.setRunning(false);
				this.renderThread.join();
			}
			if (dispatcher != null) {
				dispatcher.setRunning(false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The bitmap is recycled and the reference cleared, so it is not used again after the
		// surface is gone.
		if (background != null) {
			background.recycle();
			background = null;
		}
		this.renderThread = null;
	}
}
