/*
 * Calls the activity's queue with the device id every 20 seconds until data has arrived
 * (lastReceiveTime non-zero) or setRunning(false) is called. running starts false, so
 * setRunning(true) must come before start() or run() ends at once.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

public final class MonitorPollThread extends Thread {
	private String deviceId;
	private volatile boolean running;
	private final CheckMonitorActivity activity;
	
	public MonitorPollThread(CheckMonitorActivity checkMonitorActivity, String deviceId) {
		this.activity = checkMonitorActivity;
		this.deviceId = deviceId;
	}
	
	public final void setRunning(boolean running) {
		this.running = running;
	}
	
	public final void run() {
		for (;this.activity.lastReceiveTime == 0 && this.running;) {
			this.activity.queue(this.deviceId);
			try {
				sleep(20000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
