/*
 * Attached to the plan spinner, not the user spinner. When the selected plan value is missing,
 * empty or -1 (the custom-time entry), it shows the begin and end date rows. For any real plan it
 * hides them, because btnOK_onClick then takes both dates from that plan.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class UserSelectListener implements OnItemSelectedListener {

	final SportsGuideReportStep1 step;
	UserSelectListener(SportsGuideReportStep1 step) {
		this.step = step;
	}

	@Override
	public final void onItemSelected(
      AdapterView parent,
      View view,
      int position,
      long id) {
		if (step.planSpinner.getSelectedValue() == null
		    || step.planSpinner.getSelectedValue().length() == 0
		    || step.planSpinner.getSelectedValue().equals("-1")) {
			step.findViewById(R.id.vw_report_begin_date).setVisibility(View.VISIBLE);
			step.findViewById(R.id.vw_report_end_date).setVisibility(View.VISIBLE);
		} else {
			step.findViewById(R.id.vw_report_begin_date).setVisibility(View.GONE);
			step.findViewById(R.id.vw_report_end_date).setVisibility(View.GONE);
		}
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {
	}

}
