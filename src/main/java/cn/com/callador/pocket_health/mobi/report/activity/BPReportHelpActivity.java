/*
 * Help screen for the BP report that loads bp_report_help1.htm under its title resource and names
 * BPStatSelectUserActivity as the next activity.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import cn.com.callador.pocket_health.mobi_v2_2.R;

public class BPReportHelpActivity extends ReportHelpActivity {
	@Override
	protected final Class getNextActivity() {
		return BPStatSelectUserActivity.class;
	}
	
	@Override
	protected final String getHelpPage() {
		return "bp_report_help1.htm";
	}
	
	@Override
	protected final int getTitleResId() {
		return R.string.item_report_bp_help_title;
	}

}
