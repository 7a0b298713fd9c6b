/*
 * Background thread that posts message 30 to the check activity's handler twice, after waits of
 * 250 ms and then 350 ms.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

public final class BpCheckDelayThread extends Thread {
	public BpCheckDelayThread(BPCheckAndCommonUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		int attempt = 0;

		while (true) {
			if (attempt >= 2) {
				return;
			}

			try {
				// The delay grows by 100 ms per attempt, so it is 250 ms first and 350 ms second.
				// An interrupt cuts the wait short, but the message is still sent.
				sleep((long) (attempt * 100 + 250));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			this.activity.handler.sendEmptyMessage(30);
			++attempt;
		}
	}

	final BPCheckAndCommonUIActivity activity;
}
