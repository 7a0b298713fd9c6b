/*
 * Writes the picked date into the begin or end text view of the chart activity, chosen by the
 * button id that the activity keeps in device.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 统计日期选择：按打开的对话框（activity.device）写入开始或结束日期，格式与初始值相同（年-月-日）。
 */
final class ChartDateSetListener implements DatePickerDialog.OnDateSetListener {
	ChartDateSetListener(SportsGuideChartStep1 activity) {
		this.activity = activity;
	}

	@Override
	public final void onDateSet(DatePicker view, int year, int month, int day) {
		// Only btnBeginDate selects the begin view, and any other id goes to the end view. Parts
		// are not zero-padded: month index 2 and day 5 give -3-5.
		TextView dateView = activity.device == R.id.btnBeginDate ? activity.beginDateView : activity.endDateView;
		// DatePicker 的月份从 0 开始
		dateView.setText(new StringBuilder().append(year).append("-").append(month + 1).append("-").append(day).toString());
	}

	final SportsGuideChartStep1 activity;
}
