/*
 * Selection listener that reloads the activity's temperature types through loadTempTypes both when
 * an item is picked and when the selection is cleared.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import android.view.View;
import android.widget.AdapterView;

final class TempStatStep1SelectionListener implements AdapterView.OnItemSelectedListener {
	final TempStatStep1Activity activity;

	TempStatStep1SelectionListener(final TempStatStep1Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(final AdapterView arg0, final View arg1,
			final int arg2, final long arg3) {
		// Position, id and view are ignored; any change of selection triggers the same reload.
		this.activity.loadTempTypes();
	}

	@Override
	public final void onNothingSelected(final AdapterView arg0) {
		this.activity.loadTempTypes();
	}
}
