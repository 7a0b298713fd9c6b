/*
 * Forwards each letter-index change to the disease list activity's static scrollToLetter, passing
 * the activity and the chosen index unchanged.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import cn.com.callador.pocket_health.mobi.clouds_report.widget.IndexListener;

/**
 * 选择字母索引之后的监听
 *
 */
final class KeywordIndexListener implements IndexListener {

	final CloudsReportDiseaseListActivity activity;

	KeywordIndexListener(CloudsReportDiseaseListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onIndexChanged(int index) {
		CloudsReportDiseaseListActivity.scrollToLetter(activity, index);
	}
}
