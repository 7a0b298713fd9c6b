/*
 * Icon menu dialog for the chart report that closes itself and then maps the chosen value:
 * "record" switches to mode 1, "day" to mode 2 and "export" exports the chart; any other value
 * only closes the dialog.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.app.Dialog;
import android.content.Context;

import cn.com.callador.pocket_health.mobi.util.OptionDialog;

/**
 * 菜单
 */
final class ReportChartMenuDialog extends OptionDialog {

	final ReportChartActivity activity;

	ReportChartMenuDialog(ReportChartActivity activity, Context context, int[] logo, String[] list, String[] value) {
		super(context, logo, list, value);
		this.activity = activity;
	}

	@Override
	public final void onOptionSelected(Dialog dialog, String value, int location) {
		dialog.dismiss();
		if (value.equals("record")) {
			// 监测记录报表
			ReportChartActivity.switchMode(activity, 1);
		} else if (value.equals("day")) {
			// 日均值报表
			ReportChartActivity.switchMode(activity, 2);
		} else if (value.equals("export")) {
			// 导出
			ReportChartActivity.exportChart(activity);
		}
	}

}
