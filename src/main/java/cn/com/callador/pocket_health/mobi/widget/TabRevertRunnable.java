/*
 * Selects the saved index again with notification off, so a revert cannot set off another refusal
 * and revert.
 */
package cn.com.callador.pocket_health.mobi.widget;

/**
 * 监听器拒绝切换时，恢复原来选中的标签(不再通知监听器)
 */
final class TabRevertRunnable implements Runnable {
	final CommonTabPage page;
	private final int previousIndex;

	TabRevertRunnable(CommonTabPage page, int previousIndex) {
		this.page = page;
		this.previousIndex = previousIndex;
	}

	@Override
	public final void run() {
		page.setSelectedTab(previousIndex, false);
	}
}
