/*
 * Stopwatch for the shortness of breath test. Every 100 ms it adds 100 to elapsedMillis and posts
 * the total as message 1 under "timmer", so after 1.5 s the value is 1500.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.os.Bundle;
import android.os.Message;

final class StopwatchThread extends Thread {	
	StopwatchThread(ShortOfBreathTestActivity activity) {
		super();	
		
		this.activity = activity;
	}

	StopwatchThread(ShortOfBreathTestActivity activity, byte marker) {
		this(activity);
	}

	// 终止线程运行
	public final void stopTimer() {
		running = false;
	}

	// 获取当前累计时间
	public final int getElapsedMillis() {
		return elapsedMillis;
	}

	public final void run() {
		// run sets the flag itself, so a stopTimer call made before run begins is overwritten.
		running = true;
		while (running) {
			try {
				// A stop that arrives during this sleep still lets one more tick be added and
				// posted.
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			elapsedMillis += 100;
			
			// 将时间标尺发送给主线程，请求更新显示
			Message message = Message.obtain();
			message.what = 1;
			Bundle bundle = new Bundle();
			bundle.putInt("timmer", elapsedMillis);
			message.setData(bundle);
			activity.handler.sendMessage(message);
		}
	}
	
	// 状态变量
	final ShortOfBreathTestActivity activity;
	private volatile boolean running;
	private int elapsedMillis = 0;
}
