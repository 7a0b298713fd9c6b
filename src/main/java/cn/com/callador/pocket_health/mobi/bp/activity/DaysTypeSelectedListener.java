/*
 * Shows the dialog section for the selected days type and hides the other two. It uses only the
 * index, so the direct call with null views from the dialog setup works.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.view.View;
import android.widget.AdapterView;

import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class DaysTypeSelectedListener implements AdapterView.OnItemSelectedListener {
	final BPTrendReportBaseActivity activity;

	DaysTypeSelectedListener(BPTrendReportBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(AdapterView aview, View vw, int index, long id) {
		// Index 0, 1 and 2 show these sections in turn; any other index hides all three.
		final int[] targetSel = new int[] {R.id.bp_trend_dlg_date1, R.id.bp_trend_dlg_date2, R.id.bp_trend_dlg_date3};
		for (int i = 0; i < targetSel.length; i++) {
			activity.dialogView.findViewById(targetSel[i]).setVisibility(index == i ? View.VISIBLE : View.GONE);
		}
		// a single day has no period choice
		if (index == 1) {
			// The period is reset to the first entry before its row is hidden, so OK reads that
			// value for a single day.
			final ExtSpinner periodCombo = (ExtSpinner) activity.dialogView.findViewById(R.id.selPeriod);
			periodCombo.setSelection(0);
			activity.dialogView.findViewById(R.id.bp_trend_dlg_period).setVisibility(View.GONE);
		} else {
			activity.dialogView.findViewById(R.id.bp_trend_dlg_period).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {
	}
}
