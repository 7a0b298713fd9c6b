/*
 * Worker thread that posts progress message 31 to the check activity's handler every 600 ms,
 * carrying the step index 0 to 7 under "flag", about 4.8 s in all.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.os.Bundle;
import android.os.Message;

public final class BpCheckProgressThread extends Thread {
	public BpCheckProgressThread(BPCheckAndCommonUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Any exception, including an interrupt during sleep, ends the loop without further ticks.
		try {
			// Sends up to eight progress ticks, only while the thread is active
			for (int step = 0; step < 8; ++step) {
				if (!this.active) {
					return;
				}

				sleep(600L);
				Message message = Message.obtain();
				message.what = 31;
				Bundle data = new Bundle();
				data.putInt("flag", step);
				message.setData(data);
				this.activity.handler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Must be called before start(); otherwise active is false at the first check and run returns
	 * without sending anything.
	 */
	public final void activate() {
		this.active = true;
	}

	private boolean active;
	final BPCheckAndCommonUIActivity activity;
}
