/*
 * Gives the shared report help screen the emv_report_help page and its title. Moving on from the
 * help opens EmvTempStatStep1Activity.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import cn.com.callador.pocket_health.mobi.temp.activity.EmvTempStatStep1Activity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 中医体温检测结果查询帮助
 */
public class EmvReportHelpActivity extends ReportHelpActivity {

	@Override
	protected final Class getNextActivity() {
		return EmvTempStatStep1Activity.class;
	}

	@Override
	protected final String getHelpPage() {
		return "emv_report_help.htm";
	}

	@Override
	protected final int getTitleResId() {
		return R.string.emv_report_help_sub_title;
	}

}
