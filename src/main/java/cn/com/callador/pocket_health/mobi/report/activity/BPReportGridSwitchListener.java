/*
 * Switches a history report between the grid screen (position 0) and the line chart screen (any
 * other position), passing on the current intent's extras.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.widget.ItemSelectListener;

final class BPReportGridSwitchListener implements ItemSelectListener {

	final BPHistoryReportBaseActivity activity;
	BPReportGridSwitchListener(BPHistoryReportBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onItemSelect(int position) {
		Bundle bundle = null;
		// The extras may be null when the intent carries none; they are handed to navigate as they
		// are.
		bundle = activity.getIntent().getExtras();
		if (position == 0) {
			activity.navigate(BPReportGridActivity.class, bundle, true);
		} else {
			activity.navigate(BPReportLineChartActivity.class, bundle, true);
		}

		return false;
	}

}
