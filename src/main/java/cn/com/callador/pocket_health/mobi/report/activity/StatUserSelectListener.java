/*
 * Shows the user picker region and the date remark when index 1 is selected in the watched
 * selector, and hides both for any other index.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class StatUserSelectListener implements AdapterView.OnItemSelectedListener {

	final BPStatSelectUserActivity activity;

	StatUserSelectListener(BPStatSelectUserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(AdapterView parent, View view, int index, long id) {
		// The picker region is the user spinner's grandparent layout.
		LinearLayout userSelectRegion = (LinearLayout) activity.userSpinner.getParent().getParent();
		userSelectRegion.setVisibility(index == 1 ? View.VISIBLE : View.GONE);

		// Replays the user spinner's current selection through its own listener, with a null view
		// and id 0, so its handling reruns after the region changes; nothing is replayed when it
		// has no listener.
		AdapterView.OnItemSelectedListener listener = activity.userSpinner.getOnItemSelectedListener();
		int position = activity.userSpinner.getSelectedItemPosition();
		if (listener != null) listener.onItemSelected(activity.userSpinner, null, position, 0);

		LinearLayout dateRegion = (LinearLayout) activity.findViewById(R.id.vw_report_date_remark);
		dateRegion.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public final void onNothingSelected(AdapterView arg0) {
		// Do nothing
	}

}
