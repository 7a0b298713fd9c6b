/*
 * Handles tab selection on the second monitor screen: picking tab 0 navigates to
 * CloudsCheckMonitor with an empty bundle, and every selection is accepted by returning true.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.widget.ItemSelectListener;

final class CloudsMonitor2TabListener implements ItemSelectListener {
	private final CloudsCheckMonitor2 activity;
 
	CloudsMonitor2TabListener(CloudsCheckMonitor2 activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onItemSelect(int index) {
		if (index == 0) {
			this.activity.navigate(CloudsCheckMonitor.class, new Bundle(), true);
		}
		return true;
	}
}
