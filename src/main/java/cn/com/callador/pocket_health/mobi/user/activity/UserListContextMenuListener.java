/*
 * A long press on a list row calls the list activity's btnMultiSelect_onClick, reached through the
 * tab listener. No menu items are added.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.view.ContextMenu;
import android.view.View;

final class UserListContextMenuListener implements View.OnCreateContextMenuListener {
	final UserListTabListener tabListener;
	UserListContextMenuListener(UserListTabListener tabListener) {
		this.tabListener = tabListener;
	}
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		tabListener.activity.btnMultiSelect_onClick(null);
	}
}
