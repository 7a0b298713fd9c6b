/*
 * Supplies ReportHelpActivity with the surf report help page, its subtitle resource, and
 * SurfTempStatStep1Activity as the screen that follows.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import cn.com.callador.pocket_health.mobi.temp.activity.SurfTempStatStep1Activity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class SurfReportHelpActivity extends ReportHelpActivity {

	@Override
	protected Class getNextActivity() {
		return SurfTempStatStep1Activity.class;
	}

	@Override
	protected String getHelpPage() {
		return "surf_report_help.htm";
	}

	@Override
	protected int getTitleResId() {
		return R.string.surf_report_help_sub_title;
	}

}
