/*
 * A thread that buffers float samples and passes them to a SampleListener at a paced rate. On SDK
 * 16 or lower, enqueue calls the listener at once on the caller's thread; otherwise values queue
 * under the object's lock and run delivers them. setRunning(true) must come before start, since
 * the loop exits once running is false.
 */
package cn.com.callador.pocket_health.mobi.base_check.widget;

import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class SampleDispatcher extends Thread {
	private SampleListener listener;
	private List pending;
	private volatile boolean running;
	private double rate;
	private long lastTime;

	public SampleDispatcher(SampleListener listener) {
		this.listener = listener;
		this.pending = new ArrayList();
	}

	// 当前设备小于等于16（android4.1）直接绘制
	public final void enqueue(float value) {
		if (Build.VERSION.SDK_INT <= 16) {
			this.listener.onSample(value);
		} else {
			synchronized (this) {
				if (pending != null) {
					pending.add(value);
				}
			}
		}
	}

	public final void setRunning(boolean value) {
		this.running = value;
	}

	public final boolean isRunning() {
		return running;
	}

	@Override
	public final void run() {
		lastTime = new Date().getTime();
		long count = 0;
		while (running) {
			try {
				if (count % 10 == 0 && count > 0) {
					long time = new Date().getTime();
					synchronized (this) {
						// Resets every tenth 50ms pass from the backlog; 40 pending over 500ms
						// gives 4 per pass, clearing them in about 10 passes. Until the first
						// reset, rate is 0 and nothing is sent.
						rate = 50.0 * pending.size() / (time - lastTime);
					}
					lastTime = new Date().getTime();
				}

				int samples = (int) Math.floor(rate);
				for (int i = 0; i < samples; i++) {
					Float sample = null;
					synchronized (this) {
						if (pending.size() > 0) {
							sample = (Float) pending.get(0);
						}
					}
					if (sample != null) {
						this.listener.onSample(sample);
						// The read and the removal hold the lock. The listener call above runs
						// outside it.
						synchronized (this) {
							pending.remove(0);
						}
					}
				}
				count++;
				Thread.sleep(50);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
