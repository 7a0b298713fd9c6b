/*
 * Thread that posts up to eight progress messages (what 23, flag 0 to 7) to the monitor's handler,
 * 600 ms apart.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.os.Bundle;
import android.os.Message;

public final class ProgressMessageThread extends Thread {

	private final CheckMonitorActivity monitor;

	private boolean running;

	// 置位后 run() 才会发送进度消息
	public final void enableRunning() {
		this.running = true;
	}

	@Override
	public final void run() {
		try {
			for (int i = 0; i < 8 && running; ++i) {
				Thread.sleep(600);

				Message msg = Message.obtain();
				msg.what = 23;

				Bundle bundle = new Bundle();
				bundle.putInt("flag", i);
				msg.setData(bundle);

				monitor.handler.sendMessage(msg);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ProgressMessageThread(CheckMonitorActivity monitor) {
		super();
		this.monitor = monitor;
	}

}
