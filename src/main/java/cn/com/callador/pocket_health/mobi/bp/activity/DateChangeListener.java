/*
 * Stores the picked date as text on the picker's own tag, so later code can read the selection
 * from the tag instead of querying the picker.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.widget.DatePicker;

/**
 * 日期选择变化时把 "年-月-日"（月从1开始，不补零）记入控件的tag，btnDlgSettingOK_onClick 据此解析日期。
 */
final class DateChangeListener implements DatePicker.OnDateChangedListener {
	final BPTrendReportBaseActivity activity;

	DateChangeListener(BPTrendReportBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// monthOfYear 0 is stored as 1, and parts are not zero-padded, so day 7 is written as -7
		// and not -07.
		view.setTag(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
	}
}
