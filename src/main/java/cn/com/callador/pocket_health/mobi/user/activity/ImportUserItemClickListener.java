/*
 * Tapping anywhere on an import-list row flips that row's checkbox. The checkbox is found inside
 * the tapped row view by the id that the activity's userListAdapter reports.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

/**
 * 勾选复选框
 */
final class ImportUserItemClickListener implements AdapterView.OnItemClickListener {
	final ImportUserActivity activity;
	ImportUserItemClickListener(ImportUserActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		CheckBox chkSelect = (CheckBox) view.findViewById(activity.userListAdapter.getCheckBoxId());
		chkSelect.setChecked(!chkSelect.isChecked());
	}
}
