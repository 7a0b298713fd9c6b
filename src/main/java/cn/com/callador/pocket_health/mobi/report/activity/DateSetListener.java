/*
 * Serves the date dialog for several report activities. It asks the activity which button opened
 * the dialog, then writes the zero-padded date into the matching text view.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 统计日期选择：按打开对话框的按钮（btnBeginDate / btnEndDate）写入开始或结束日期（yyyy-MM-dd）。
 */
final class DateSetListener implements DatePickerDialog.OnDateSetListener {
	private final Activity activity;

	DateSetListener(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 当前打开日期对话框的按钮 id
	 */
	private int getButtonId() {
		// The order of the instanceof checks decides which field is read. Any other Activity type
		// is cast to ReportSelectDateActivity and throws ClassCastException.
		if (activity instanceof BaseSportStepActivity)
			return ((BaseSportStepActivity) activity).selectedDateViewId;
		if (activity instanceof SportsGuideReportStep1)
			return ((SportsGuideReportStep1) activity).selectedDateButtonId;
		if (activity instanceof ReportStep1Activity)
			return ((ReportStep1Activity) activity).selectedButtonId;
		return ((ReportSelectDateActivity) activity).selectedButtonId;
	}

	@Override
	public final void onDateSet(DatePicker view, int year, int month, int day) {
		// Any id other than btnBeginDate, an unset 0 included, targets the end date. Month index 2
		// and day 5 become -03-05.
		int viewId = getButtonId() == R.id.btnBeginDate ? R.id.txtBeginDate : R.id.txtEndDate;
		// DatePicker 的月份从 0 开始
		((TextView) activity.findViewById(viewId)).setText(String.format("%04d-%02d-%02d", year, month + 1, day));
	}
}
