/*
 * Reloads the activity's records whenever an item is picked in an ExtSpinner, as long as the
 * spinner reports a real selection.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import android.view.View;
import android.widget.AdapterView;

import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;

final class TempCheckSelectionListener implements AdapterView.OnItemSelectedListener
{
	
	final TempCheckActivity activity;
	
	TempCheckSelectionListener(TempCheckActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		ExtSpinner spinner = (ExtSpinner)parent;
		// A position of -1 means the spinner has no selection, so no reload is made.
		if (spinner.getSelectedItemPosition() != -1)
		{
			activity.reloadRecords();
		}
	}
	
	@Override
	public final void onNothingSelected(AdapterView parent) {
		
	}
}
