/*
 * Menu dialog for the grid report that closes itself first and then passes the chosen value,
 * without its position, to ReportGridActivity.handleMenuItem, which decides what the choice does.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.app.Dialog;
import android.content.Context;

import cn.com.callador.pocket_health.mobi.util.OptionDialog;

/**
 * 图表列表菜单
 */
final class ReportGridMenuDialog extends OptionDialog {

	final ReportGridActivity activity;

	ReportGridMenuDialog(ReportGridActivity activity, Context context, String[] list, String[] value) {
		super(context, list, value);
		this.activity = activity;
	}

	@Override
	public final void onOptionSelected(Dialog dialog, String value, int location) {
		dialog.dismiss();
		ReportGridActivity.handleMenuItem(activity, value);
	}

}
