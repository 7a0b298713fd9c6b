/*
 * Thread that waits 500 ms and then posts the given message code as an empty message to the report
 * activity's uiHandler; an interrupt only shortens the wait.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

public final class DelayedMessageThread extends Thread {
	public DelayedMessageThread(BPTrendReportBaseActivity activity, int what) {
		this.activity = activity;
		this.what = what;
	}

	@Override
	public final void run() {
		try {
			sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		this.activity.uiHandler.sendEmptyMessage(this.what);
	}

	private int what;
	final BPTrendReportBaseActivity activity;
}
