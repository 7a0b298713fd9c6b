/*
 * Context-menu listener that adds no menu items and instead calls the activity's
 * btnMultiSelect_onClick with a null view whenever a context menu is requested.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import android.view.ContextMenu;
import android.view.View;

final class TempTypeConfContextMenuListener implements
		View.OnCreateContextMenuListener {
	final TempTypeConfActivity activity;

	TempTypeConfContextMenuListener(final TempTypeConfActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu arg0,
			final View arg1, final ContextMenu.ContextMenuInfo arg2) {
		this.activity.btnMultiSelect_onClick(null);
	}
}
