/*
 * Reloads the alarm audio list through SelectAlarmAudioActivity.loadAudioList whenever the
 * attached spinner reports a selection; clearing the selection does nothing.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.view.View;
import android.widget.AdapterView;

final class AlarmAudioSelectedListener implements AdapterView.OnItemSelectedListener {
	AlarmAudioSelectedListener(SelectAlarmAudioActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(AdapterView <?> parent, View view, int position, long id) {
		SelectAlarmAudioActivity.loadAudioList(activity);
	}

	/**
	 * With nothing selected there is nothing to reload, so the shown list stays as it is.
	 */
	@Override
	public final void onNothingSelected(AdapterView <?> parent) {
	}

	final SelectAlarmAudioActivity activity;
}
