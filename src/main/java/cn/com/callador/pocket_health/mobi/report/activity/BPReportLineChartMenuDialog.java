/*
 * Option dialog for the line chart report that hands the chosen value to
 * BPReportLineChartActivity.onMenuItemSelected and only then dismisses itself, the reverse order
 * of the other menu dialogs here.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.app.Dialog;
import android.content.Context;

import cn.com.callador.pocket_health.mobi.util.OptionDialog;

final class BPReportLineChartMenuDialog extends OptionDialog {

	final BPReportLineChartActivity activity;

	BPReportLineChartMenuDialog(BPReportLineChartActivity activity, Context context, String[] list, String[] value) {
		super(context, list, value);
		this.activity = activity;
	}

	@Override
	public final void onOptionSelected(Dialog dialog, String value, int location) {
		BPReportLineChartActivity.onMenuItemSelected(activity, value);
		dialog.dismiss();
	}

}
