/*
 * Loops while running is true, waiting a minute and then posting a heartbeat to the server's
 * sendHeartBeat action, with the guest user's remote id when one is present. Errors are printed
 * and the loop goes on.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.Map;

final class HeartBeatTask extends ServerApi implements Runnable {
	final PocketHealthApplication application;

	private HeartBeatTask(PocketHealthApplication application) { this.application = application; }

	HeartBeatTask(PocketHealthApplication application, byte b) { this(application); }

	/**
	 * Starts false, so setRunning(true) must come before run or the loop exits at once; clearing
	 * it stops the loop only after the current sleep and post.
	 */
	private boolean running;

	public final void setRunning(boolean running) { this.running = running; }

	public final void run() {
		while(running) {
			try {
				Thread.sleep(60000L);
				String url = application.getApplicationContext().getResources().getString(R.string.web_url) + "/apkInstallLog.action?method=sendHeartBeat";
				Map param = new HashMap();
				if (CheckDataHolder.getInstance().getGuestUser() != null) {
					param.put("ownerUserId", CheckDataHolder.getInstance().getGuestUser().getRemoteUserId());
				}
				post(url, param);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
