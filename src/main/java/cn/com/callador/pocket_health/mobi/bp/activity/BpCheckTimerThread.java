/*
 * Timer thread that posts message 32 with a running count under "index" to the check activity's
 * handler. Index 0 is sent from the constructor, then one more every 5 s until stopTimer is
 * called.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.os.Bundle;
import android.os.Message;

public final class BpCheckTimerThread extends Thread {
	public BpCheckTimerThread(BPCheckAndCommonUIActivity activity) {
		this.activity = activity;
		this.isRun = true;
		this.second = 0;
		// Runs on the constructing thread, so index 0 is queued before start() and the counter is
		// already 1.
		this.sendSecondMessage();
	}

	private void sendSecondMessage() {
		Message message = Message.obtain();
		message.what = 32;
		Bundle data = new Bundle();
		data.putInt("index", this.second);
		message.setData(data);
		this.activity.handler.sendMessage(message);
		++this.second;
	}

	@Override
	public final void run() {
		while (true) {
			if (!this.isRun) {
				return;
			}

			try {
				sleep(5000L);
				this.sendSecondMessage();
			} catch (InterruptedException e) {
				// An interrupted sleep skips that tick's message without advancing the count.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only clears the flag; a sleep in progress finishes and sends one more message before the
	 * loop sees the flag.
	 */
	public final void stopTimer() {
		this.isRun = false;
	}

	private volatile boolean isRun;
	private int second;
	final BPCheckAndCommonUIActivity activity;
}
