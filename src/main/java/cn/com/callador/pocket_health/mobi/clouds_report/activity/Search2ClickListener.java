/*
 * Bridges the text box's action callback to the activity's second search handler, passing a null
 * view.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import cn.com.callador.pocket_health.mobi.clouds_report.widget.ActionListener;

final class Search2ClickListener implements ActionListener {

	final CloudsReportDiseaseListActivity activity;

	Search2ClickListener(CloudsReportDiseaseListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAction() {
		activity.btnSearch2_onClick(null);
	}
}
