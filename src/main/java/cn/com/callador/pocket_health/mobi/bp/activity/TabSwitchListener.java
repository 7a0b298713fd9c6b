/*
 * Tab selection handler that maps each index to an activity class. For a class other than the
 * current tab's, it opens that class with the current extras.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.widget.ItemSelectListener;

final class TabSwitchListener implements ItemSelectListener {
	TabSwitchListener(BPReportBaseTab tab, Class[] classes) {
		this.tab = tab;
		this.classes = classes;
	}

	@Override
	public final boolean onItemSelect(int index) {
		// Only switch when another tab than the current page is chosen
		if (!this.classes[index].equals(this.tab.getClass())) {
			// The extras are forwarded without returnClassName, and onReportReady is called on the
			// current tab before navigate.
			Bundle extras = this.tab.getIntent().getExtras();
			extras.remove("returnClassName");
			this.tab.onReportReady();
			this.tab.navigate(this.classes[index], extras, true);
		}

		// The selection is always reported as handled, including a reselect of the current tab.
		return true;
	}
	
	final BPReportBaseTab tab;
	private final Class[] classes;
}
