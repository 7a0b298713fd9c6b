/*
 * Handles taps on the temperature-type list: in multi-select mode a tap toggles the row's
 * checkbox, otherwise it stores the row's local and remote ids in the activity and shows dialog 1
 * with the type name filled in.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Map;

final class TempTypeConfItemClickListener implements
		AdapterView.OnItemClickListener {
	final TempTypeConfActivity activity;
	private final ListView listView;

	TempTypeConfItemClickListener(final TempTypeConfActivity activity,
			final ListView listView) {
		this.activity = activity;
		this.listView = listView;
	}

	@Override
	public final void onItemClick(final AdapterView parent,
			final View view, final int position, final long id) {
		if (this.activity.multiSelectMode) {
			final CheckBox chkSel = (CheckBox) view
					.findViewById(this.activity.typeAdapter.getCheckBoxId());
			chkSel.setChecked(!chkSel.isChecked());
		} else {
			final Map map = (Map) this.listView.getAdapter()
					.getItem(position);
			// The id value must be a numeric string, or parseInt throws.
			this.activity.editLocalId = Integer.parseInt(map.get("id")
					.toString());
			// A missing or null remote_id is stored as 0.
			this.activity.editRemoteId = Long.parseLong(map
					.get("remote_id") == null ? "0" : map.get("remote_id").toString());
			this.activity.showDialog(1);
			// The name is filled in only when the activity already holds a dialog view.
			if (this.activity.dialogView != null) {
				final TextView txtTempTypeName = (TextView) this.activity.dialogView
						.findViewById(R.id.txtTempTypeName);
				txtTempTypeName.setText(map.get("type_name").toString());
			}
		}
	}
}
