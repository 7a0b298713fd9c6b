/*
 * Bridges the text box's action callback to the activity's first search handler, passing a null
 * view.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import cn.com.callador.pocket_health.mobi.clouds_report.widget.ActionListener;

final class SearchClickListener implements ActionListener {

	final CloudsReportDiseaseListActivity activity;

	SearchClickListener(CloudsReportDiseaseListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAction() {
		activity.btnSearch_onClick(null);
	}
}
