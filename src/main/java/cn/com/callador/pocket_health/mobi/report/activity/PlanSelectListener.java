/*
 * When a user is picked, resets the plan spinner to the single custom-time entry with value -1 and
 * queues a PlanQueryTask. It then asks taskRunner to check the network; the step's onResult starts
 * the queued task when it gets result 8.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class PlanSelectListener implements OnItemSelectedListener {

	final SportsGuideReportStep1 step;
	PlanSelectListener(SportsGuideReportStep1 step) {
		this.step = step;
	}

	@Override
	public final void onItemSelected(
      AdapterView parent,
      View view,
      int position,
      long id) {
		String planTime[] = new String[1];
		String planStartTime[] = new String[1];
		planTime[0] = step.getResources().getString(R.string.opt_custom_stat_time);
		planStartTime[0] = "" + -1;

		// Reset first, so the previous user's plans are not left selectable while the new query
		// runs.
		step.planSpinner.setEntries(planStartTime, planTime);

		step.taskRunner.addPendingTask(new PlanQueryTask(step));
		step.taskRunner.checkNetwork(step, step, R.raw.net_conn_prompt_query);
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {
	}

}
