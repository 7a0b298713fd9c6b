/*
 * Gives the astigmatism report help page name, with no next activity and a title resource id of 0.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

public class AstigmatismReportHelpActivity extends ReportHelpActivity{

	@Override
	protected final Class getNextActivity() {
		return null;
	}

	@Override
	protected final String getHelpPage() {
		return "astigmatism_report_help.htm";
	}

	@Override
	protected final int getTitleResId() {
		return 0;
	}

}
