/*
 * Option dialog for the grid report: on a choice it closes itself, then compares the chosen value
 * with two localized menu strings to either export and share or open the data restore screen.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.util.OptionDialog;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 图表列表菜单
 */
final class BPReportGridMenuDialog extends OptionDialog {

	final BPReportGridActivity activity;

	BPReportGridMenuDialog(BPReportGridActivity activity, Context context, String[] list, String[] value) {
		super(context, list, value);
		this.activity = activity;
	}

	@Override
	public final void onOptionSelected(Dialog dialog, String value, int location) {
		dialog.dismiss();
		// Values are matched against string resources, so the value array given to the constructor
		// must hold those same texts; any other value only closes the dialog.
		if (value.equals(activity.getResources().getString(R.string.menu_line_chart_share))) {
			activity.exportAndShare();
		} else if (value.equals(activity.getResources().getString(R.string.menu_restore))) {
			activity.navigate(BPDataRestoreActivity.class, new Bundle(), 1);
		}
	}

}
