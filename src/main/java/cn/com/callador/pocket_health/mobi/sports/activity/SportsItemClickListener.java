/*
 * Forwards a tap in the sports list to SelectSportsActivity.launchSportsFromList, passing the
 * position and whether the row's tag is "task"; a row with no tag counts as not a task.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.AdapterView;

final class SportsItemClickListener implements AdapterView.OnItemClickListener {
	SportsItemClickListener(SelectSportsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SelectSportsActivity.launchSportsFromList(
				activity, "task".equals(view.getTag()), position
		);
	}

	final SelectSportsActivity activity;
}
