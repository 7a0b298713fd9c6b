package cn.com.callador.pocket_health.mobi.report.activity;

import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 健康数据统计帮助
 */
public class HealthReportHelpActivity extends ReportHelpActivity {

	/**
	 * Help page for health statistics. Continuing opens ReportStep1Activity.
	 */
	@Override
	protected final Class getNextActivity() {
		return ReportStep1Activity.class;
	}

	@Override
	protected final String getHelpPage() {
		return "health_report_help.htm";
	}

	@Override
	protected final int getTitleResId() {
		return R.string.msg_report_help_sub_title;
	}
}
