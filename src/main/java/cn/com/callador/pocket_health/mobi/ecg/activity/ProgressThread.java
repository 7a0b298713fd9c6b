package cn.com.callador.pocket_health.mobi.ecg.activity;

import android.os.Bundle;
import android.os.Message;

/**
 * 查看报告按钮闪烁：每 600 毫秒发送一次消息 23（flag 为 0-7），共 8 次。
 */
final class ProgressThread extends Thread {
	final ECGTestActivity activity;

	private boolean running;

	ProgressThread(ECGTestActivity activity) {
		this.activity = activity;
	}

	// 置位后 run() 才会发送闪烁消息（同 ProgressMessageThread.stopRunning）
	final void cancel() {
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
				activity.handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
