/*
 * Background thread that waits a random 500–800 ms, then sends message 2 and, 300 ms later,
 * message 1 to the view's handler, for up to 80 rounds or until the view's state becomes 2.
 */
package cn.com.callador.pocket_health.mobi.bp.widget;

final class BPRangeAnimator extends Thread {
	final BPRangeView view;

	private BPRangeAnimator(BPRangeView view) {
		super();
		this.view = view;
	}

	BPRangeAnimator(BPRangeView view, byte ignored) {
		this(view);
	}

	@Override
	public final void run() {
		try {
			Thread.sleep((long)((int)(500.0D + Math.random() * 300.0D)));

			for(int i = 0; i < 80 && this.view.state != 2; ++i) {
				Thread.sleep(700L);
				this.view.handler.sendEmptyMessage(2);
				Thread.sleep(300L);
				this.view.handler.sendEmptyMessage(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
