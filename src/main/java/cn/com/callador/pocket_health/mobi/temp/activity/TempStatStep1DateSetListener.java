/*
 * Turns a picked date into zero-padded year-month-day text and puts it in the activity's begin or
 * end date field.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 统计日期选择：按打开的对话框（activity.currentDialogId）写入开始或结束日期（年-月-日）。
 */
final class TempStatStep1DateSetListener implements DatePickerDialog.OnDateSetListener {
	final TempStatStep1Activity activity;

	TempStatStep1DateSetListener(TempStatStep1Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDateSet(DatePicker view, int year, int month, int day) {
		// Any dialog id other than btnBeginDate writes the end date; the padding makes month index
		// 0 and day 5 read 01 and 05.
		TextView dateView = activity.currentDialogId == R.id.btnBeginDate ? activity.beginDateView : activity.endDateView;
		// DatePicker 的月份从 0 开始
		dateView.setText(String.format("%04d-%02d-%02d", year, month + 1, day));
	}
}
