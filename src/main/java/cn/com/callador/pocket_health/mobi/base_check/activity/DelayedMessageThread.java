/*
 * Posts message 22 to the activity's handler twice, first after 500 ms and then after another 600
 * ms; an interrupt only cuts a wait short.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

/*延迟消息*/
final class DelayedMessageThread extends Thread {
	private final CloudsCheckMonitor2 activity;

	private DelayedMessageThread(CloudsCheckMonitor2 activity) {
		this.activity = activity;
	}

	DelayedMessageThread(CloudsCheckMonitor2 activity, byte b) {
		this(activity);
	}
	
	public final void run() {
		int i = 0;
		while (i < 2) {
			try {
				sleep(500+(i*100));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			activity.handler.sendEmptyMessage(22);
			i++;
		}
	}
}
