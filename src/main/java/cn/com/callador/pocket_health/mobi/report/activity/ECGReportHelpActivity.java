/*
 * Points the shared report help screen at the ECG help page and title, and continues to
 * ECGStatSelectUserActivity.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import cn.com.callador.pocket_health.mobi_v2_2.R;

public class ECGReportHelpActivity extends ReportHelpActivity {

	@Override
	protected final Class getNextActivity() {
		return ECGStatSelectUserActivity.class;
	}

	@Override
	protected final String getHelpPage() {
		return "ecg_report_help1.htm";
	}

	@Override
	protected final int getTitleResId() {
		return R.string.item_report_ecg_help_title;
	}

}
