/*
 * Background countdown that posts the remaining seconds to the activity's handler once a second,
 * as message 1 under the key "time", counting down to zero inclusive. Set remainingSeconds and
 * running to true before start(); clearing running ends the loop at its next check.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.os.Bundle;
import android.os.Message;

final class CountdownThread extends Thread {	
	private CountdownThread(SmallAmountExerciseActivity activity) {
		super();
		this.activity = activity;
	}

	CountdownThread(SmallAmountExerciseActivity activity, byte marker) {
		this(activity);
	}

	public final void setRunning(boolean running) {
		this.running = running;
	}	

	public final void setRemainingSeconds(int remainingSeconds) {
		this.remainingSeconds = remainingSeconds;
	}

	public final void run() {
		// Starting at 3, it sends 3, 2, 1 and 0 about a second apart, then exits once the value
		// reaches -1.
		while ((running) && (remainingSeconds >= 0)) {
			// 构建Message对象，发送给主线程，请求更新计时显示
			Message message = Message.obtain();
			message.what = 1;
			Bundle bundle = new Bundle();
			bundle.putInt("time", remainingSeconds);
			message.setData(bundle);
			activity.handler.sendMessage(message);

			// 等待1秒
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
			remainingSeconds--;
		}
	}
	
	final SmallAmountExerciseActivity activity;		// 通过上下文访问参数（使用Handler）
	private volatile boolean running;			// 线程控制变量
	private int remainingSeconds;		// 剩余秒数
}
