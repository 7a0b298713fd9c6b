/*
 * Forwards each tap on a grid item to the activity's onRecordClick, passing only the tapped view
 * and its position.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * 列表报表样式的图标点击事件
 */
final class BPReportGridItemClickListener implements AdapterView.OnItemClickListener {

	final BPReportGridActivity activity;

	BPReportGridItemClickListener(BPReportGridActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		activity.onRecordClick(view, position);
	}

}
