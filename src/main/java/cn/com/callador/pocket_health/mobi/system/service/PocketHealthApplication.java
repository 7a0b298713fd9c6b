/*
 * On creation it saves the previous default uncaught-exception handler and installs a
 * CrashReporter as the default for all threads. startUpdateCheck starts a HeartBeatTask on a new
 * thread after signalling any earlier one to stop.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.app.Application;

/**
 * 自定义application，设置全局异常处理
 *
 */
public class PocketHealthApplication extends Application {

	private HeartBeatTask updateChecker; // 自动升级检查服务

	// 捕获异常的默认处理程序
	Thread.UncaughtExceptionHandler defaultExceptionHandler;

	public final void startUpdateCheck() {
		// The earlier task is only told to stop through its running flag. It ends whenever its own
		// loop checks that flag.
		stopUpdateCheck();

		updateChecker = new HeartBeatTask(this, (byte) 0);
		updateChecker.setRunning(true);
		(new Thread(updateChecker)).start();
	}

	public final void stopUpdateCheck() {
		if (updateChecker != null) {
			updateChecker.setRunning(false);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The previous handler is read before it is replaced, so the saved field keeps that
		// handler rather than the CrashReporter.
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, (byte) 0));
	}

}
