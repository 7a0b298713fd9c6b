/*
 * Configures ReportHelpActivity for the sports guide report: the help page file, the title string,
 * and SportsGuideReportStep1 as the activity to open next.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import cn.com.callador.pocket_health.mobi_v2_2.R;

public class SportsGuideReportHelpActivity extends ReportHelpActivity {
    @Override
    protected final Class getNextActivity() {
        return SportsGuideReportStep1.class;
    }

	@Override
	protected final String getHelpPage() {
		return "sports_guide_report_help.htm";
	}

	@Override
	protected final int getTitleResId() {
		return R.string.item_report_sports_guide_help_title;
	}
}
