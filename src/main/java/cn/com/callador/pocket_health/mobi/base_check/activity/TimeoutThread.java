/*
 * Watches for a stalled measurement in OxygenHeartRateActivity. startTiming stores the time of the
 * latest update and, on the first call while idle (state 0), moves to state 1 and posts message
 * 996. run polls once a second while running. Once 1200 ms pass without a new startTiming, it
 * posts 995, returns to idle and clears the activity's recentRates. setRunning(true) must come
 * before start(), or run exits at once.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import java.util.Date;

public final class TimeoutThread extends Thread {
	private int state;
	private long startTime;
	private volatile boolean running;
	final OxygenHeartRateActivity activity;

	protected TimeoutThread(OxygenHeartRateActivity activity) {
		super();
		this.activity = activity;
	}

	public final synchronized void startTiming(long millis) {
		this.startTime = millis;
		if (state == 0) {
			state = 1;
			activity.handler.sendEmptyMessage(996);
		}
	}

	public final void setRunning(boolean running) {
		this.running = running;
	}

	public final boolean isRunning() {
		return running;
	}

	@Override
	public final void run() {
		while (running) {
			Date date = new Date();
			// 超过 1200 毫秒未更新则视为超时
			synchronized (this) {
				// Since the check runs every 1000 ms, a stall is noticed somewhere between 1200
				// and about 2200 ms after the last update.
				if (state == 1 && startTime > 0
						&& date.getTime() > startTime + 1200L) {
					activity.handler.sendEmptyMessage(995);
					state = 0;
					activity.recentRates.clear();
				}
			}

			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
