/*
 * Runs off the UI thread and posts message 22 twice to the activity's handler.
 */
package cn.com.callador.pocket_health.mobi.ecg.activity;

/**
 * 延迟刷新进度：500 毫秒后和再 600 毫秒后各发送一次消息 22。
 */
final class DelayedRefreshThread extends Thread {
	final ECGTestActivity activity;

	DelayedRefreshThread(ECGTestActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		for (int i = 0; i < 2; i++) {
			try {
				// Sleeps 500 ms and then 600 ms. An interrupt only shortens the wait, and the
				// message is still sent.
				sleep(500 + (i * 100));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			activity.handler.sendEmptyMessage(22);
		}
	}
}
