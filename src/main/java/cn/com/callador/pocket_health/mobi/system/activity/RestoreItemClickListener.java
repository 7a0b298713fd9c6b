/*
 * Forwards a tap on a row of the list to DataRestoreStep2Activity.confirmRestore with the row's
 * position; the tapped view and the row id are ignored.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.view.View;
import android.widget.AdapterView;

final class RestoreItemClickListener implements AdapterView.OnItemClickListener {
	final DataRestoreStep2Activity activity;

	RestoreItemClickListener(DataRestoreStep2Activity datarestorestep2activity) {
		this.activity = datarestorestep2activity;
	}

	@Override
    public final void onItemClick(AdapterView adapterview, View view, int i,
			long l) {
		DataRestoreStep2Activity.confirmRestore(activity, i);
	}
}
