/*
 * The clicked view's child index in the page becomes the selected tab, and the listener is
 * notified.
 */
package cn.com.callador.pocket_health.mobi.widget;

import android.view.View;

/**
 * 点击标签：选中被点击的标签并通知监听器
 */
final class TabClickListener implements View.OnClickListener {
	final CommonTabPage page;

	TabClickListener(CommonTabPage page) {
		this.page = page;
	}

	@Override
	public final void onClick(View v) {
		page.setSelectedTab(page.indexOfChild(v), true);
	}
}
