package cn.com.callador.pocket_health.mobi.report.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes only the clicked position on to BPDataRestoreActivity.confirmRestore; parent, view and
 * id are ignored.
 */
final class BPDataRestoreItemClickListener implements
    android.widget.AdapterView.OnItemClickListener {

	final BPDataRestoreActivity activity;
	BPDataRestoreItemClickListener(BPDataRestoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(
      AdapterView parent,
      View view,
      int position,
      long id) {
		activity.confirmRestore(position);
	}

}
