/*
 * Forwards list clicks to the owning OptionDialog's onOptionSelected.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.view.View;
import android.widget.AdapterView;

final class OptionItemClickListener implements android.widget.AdapterView.OnItemClickListener {
	final OptionDialog dialog;
	
	OptionItemClickListener(OptionDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// Passes null as the value when no values array was given, so subclasses must accept a
		// null value and rely on the index.
		dialog.onOptionSelected(dialog, dialog.values==null?null:dialog.values[position], position);
	}
}
