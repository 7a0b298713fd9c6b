/*
 * Tests two drawing threads. WaveFormThread, given a proxied SurfaceHolder that counts posted
 * frames, must draw one frame per batch of new samples and otherwise wait. HealthChartView's
 * RefreshThread must end when the view leaves its window, and a new one must start when the view
 * is added back. Both tests use real threads, so they wait with sleeps and joins.
 */
package cn.com.callador.pocket_health.mobi.base_check.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import cn.com.callador.pocket_health.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 脉搏波：绘图线程画完一帧后等着，有了新的采样才画下一帧
 */
@RunWith(AppTestRunner.class)
public class WaveformViewTest {

	@Test
	public void aFrameIsDrawnOnlyAfterNewSamples() throws Exception {
		WaveformView view = new WaveformView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 300, 200);
		final Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		final AtomicInteger frames = new AtomicInteger();
		// 系统的绘图面：锁定时给出画布，交回时算画完一帧
		SurfaceHolder surface = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class[] { SurfaceHolder.class }, (proxy, method, args) -> {
					// Every other SurfaceHolder method returns null; lockCanvas hands out the
					// shared bitmap canvas so the thread draws off-screen.
					if (method.getName().equals("lockCanvas")) return canvas;
					if (method.getName().equals("unlockCanvasAndPost")) frames.incrementAndGet();
					return null;
				});
		WaveFormThread thread = new WaveFormThread(view, surface);
		thread.setRunning(true);
		thread.start();
		try {
			// 绘图面建好时画一帧
			Thread.sleep(800);
			// One frame after start and none after it while no samples arrive.
			assertEquals(1, frames.get());
			view.onSample(1f);
			view.onSample(3f);
			view.onSample(2f);
			Thread.sleep(800);
			// Three samples give one more frame, not three.
			assertEquals(2, frames.get());
		} finally {
			// Stopping in finally keeps the thread from outliving a failed assertion.
			thread.setRunning(false);
			thread.join(1000);
		}
	}

	/** 图表视图正在运行的刷新线程 */
	private static RefreshThread refreshThreadOf(HealthChartView chart) {
		// Scans every live JVM thread for a RefreshThread whose chart field is this view; returns
		// null if none.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof RefreshThread && ((RefreshThread) t).chart == chart && t.isAlive())
				return (RefreshThread) t;
		return null;
	}

	@Test
	public void theChartsRefreshThreadStopsWhenItLeavesTheWindowAndRunsAgainWhenItComesBack() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout screen = new FrameLayout(activity);
		activity.setContentView(screen);
		HealthChartView chart = new HealthChartView(activity, Robolectric.buildAttributeSet().build());
		screen.addView(chart);
		RefreshThread first = refreshThreadOf(chart);
		assertNotNull(first);

		// 视图移出窗口(离开界面、旋转屏幕)：线程结束
		screen.removeView(chart);
		// Waits at most one second; isAlive then tells whether the thread actually ended.
		first.join(1000);
		assertFalse(first.isAlive());

		// 放回窗口：刷新线程重新运行
		screen.addView(chart);
		RefreshThread second = refreshThreadOf(chart);
		try {
			assertNotNull(second);
			// A different instance proves a new thread was started rather than the old one reused.
			assertTrue(second != first);
		} finally {
			// Detached again so the second thread ends before the next test.
			screen.removeView(chart);
		}
	}
}
