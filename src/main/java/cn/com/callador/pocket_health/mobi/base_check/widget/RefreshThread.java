package cn.com.callador.pocket_health.mobi.base_check.widget;

/**
 * Calls chart.step every 150ms until running is cleared. Speed is in points per second: speed 200
 * gives round(30) = 30 points per tick.
 */
final class RefreshThread extends Thread {
	/** Whether the refresh loop keeps running. */
	volatile boolean running;
	private double speed;
	final HealthChartView chart;

	public RefreshThread(HealthChartView h) {
		super();
		this.chart = h;
	}

	/**
	 * Marks the refresh loop as running.
	 */
	public final void enableRunning() {
		running = true;
	}

	public final void setSpeed(double speed) {
		this.speed = speed;
	}

	/**
	 * Called when the thread is started.
	 */
	@Override
	public final void run() {
		while (running) {
			// 按速度计算每个刷新周期(150ms)前进的点数
			int num = (int) Math.round(150.0 * this.speed / 1000.0);
			HealthChartView.flushSamples(this.chart, num);
			try {
				Thread.sleep(150L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
