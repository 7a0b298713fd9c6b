/*
 * Applies a chart-type spinner choice: the selected value becomes the activity's chartType and the
 * entry's extra its period, and both must parse as integers before a new chart query starts.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.view.View;
import android.widget.AdapterView;

import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;

final class ChartTypeSelectedListener implements AdapterView.OnItemSelectedListener {
	final BPTrendReportBaseActivity activity;

	ChartTypeSelectedListener(BPTrendReportBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(AdapterView aview, View vw, int index, long id) {
		// The cast requires this listener to be attached to an ExtSpinner.
		ExtSpinner se = (ExtSpinner) aview;
		activity.chartType = Integer.parseInt(se.getSelectedValue());
		activity.period = Integer.parseInt(se.getSelectedExtra());
		activity.queryChartData();
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {
	}
}
