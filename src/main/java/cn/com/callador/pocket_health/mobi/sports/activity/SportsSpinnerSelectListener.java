/*
 * Shows the goal inputs that fit the goal type chosen in the spinner. "time" and "oxygen" show the
 * time goal, "calorie" shows the calorie goal, and any other value hides both.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.AdapterView;

import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class SportsSpinnerSelectListener implements AdapterView.OnItemSelectedListener {
	SportsSpinnerSelectListener(SelectSportsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(AdapterView <?> parent, View currentView, int position,
			long id) {
		ExtSpinner options = (ExtSpinner) parent;
		// The two checks are independent, so each selection sets both panels and no panel from an
		// earlier choice stays visible.
		if (options.getSelectedValue().equals("time") || 
				options.getSelectedValue().equals("oxygen")) {
			activity.findViewById(R.id.vw_time_goal).setVisibility(View.VISIBLE);
		} else {
			activity.findViewById(R.id.vw_time_goal).setVisibility(View.GONE);
		}
		if (options.getSelectedValue().equals("calorie")) {
			activity.findViewById(R.id.vw_calorie_goal).setVisibility(View.VISIBLE);
		} else {
			activity.findViewById(R.id.vw_calorie_goal).setVisibility(View.GONE);
		}
	}

	@Override
	public final void onNothingSelected(AdapterView <?> adapterView) {
	}
	
	final SelectSportsActivity activity;
}
