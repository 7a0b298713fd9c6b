/*
 * Background task that sends empty message 24 to the monitor's handler twice, after waits of 250
 * ms and then 350 ms.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

final class DelayedMonitorMessageTask implements Runnable {

	private final BaseCheckMonitor monitor;

	@Override
	public final void run() {

		for (int i = 0; i < 2; ++i) {
			try {
				Thread.sleep(i * 100 + 250);
			} catch (InterruptedException e) {
				// An interrupted sleep is only printed, and the message is still sent, so both
				// messages always go out.
				e.printStackTrace();
			}
			this.monitor.handler.sendEmptyMessage(24);
		}

	}

	DelayedMonitorMessageTask(BaseCheckMonitor monitor) {
		this.monitor = monitor;
	}

}
