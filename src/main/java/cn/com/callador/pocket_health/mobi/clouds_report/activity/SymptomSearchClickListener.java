/*
 * Bridges the text box's action callback to the symptom activity's search handler, passing a null
 * view.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import cn.com.callador.pocket_health.mobi.clouds_report.widget.ActionListener;

final class SymptomSearchClickListener implements ActionListener {

	final CloudsReportSymptomActivity activity;

	SymptomSearchClickListener(CloudsReportSymptomActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAction() {
		activity.btnSearch_onClick(null);
	}
}
