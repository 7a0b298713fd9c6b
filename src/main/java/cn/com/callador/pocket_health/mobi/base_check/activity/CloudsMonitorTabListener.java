/*
 * Selecting tab 1 navigates to CloudsCheckMonitor2 with an empty bundle; any selection returns
 * true, so the tab change is always accepted.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.widget.ItemSelectListener;

final class CloudsMonitorTabListener implements ItemSelectListener {
	private final CloudsCheckMonitor activity;

	CloudsMonitorTabListener(CloudsCheckMonitor activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onItemSelect(int index) {
		if (index == 1) {
			this.activity.navigate(CloudsCheckMonitor2.class, new Bundle(), true);
		}
		return true;
	}
}
