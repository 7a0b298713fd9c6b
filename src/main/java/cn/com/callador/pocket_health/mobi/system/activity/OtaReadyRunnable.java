/*
 * Running it only calls the activity's onWaveStop.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

/**
 * 设备应答"OK"：读取结束，刷新信息列表。
 */
final class OtaReadyRunnable implements Runnable {
	final AboutSystemActivity activity;

	OtaReadyRunnable(AboutSystemActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.onWaveStop();
	}
}
