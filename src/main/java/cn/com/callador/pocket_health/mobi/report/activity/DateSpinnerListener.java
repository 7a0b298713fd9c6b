/*
 * Fills the begin and end date fields from the spinner's selected value each time an item is
 * chosen.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 统计时段选择：report_date_conf 的值为天数 N（含今天的最近 N 天，结束日期为今天）；
 * 0 为自定义，保留已填的日期。
 */
public class DateSpinnerListener implements AdapterView.OnItemSelectedListener {
	private final Activity activity;

	public DateSpinnerListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		// The selected value must parse as an integer, or parseInt throws NumberFormatException.
		int days = Integer.parseInt(((ExtSpinner) activity.findViewById(R.id.selDate)).getSelectedValue());
		if (days <= 0)
			return;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		((TextView) activity.findViewById(R.id.txtEndDate)).setText(sdf.format(cal.getTime()));
		// Moving back days-1 keeps both ends inclusive: for 7, the begin date is six days before
		// today.
		cal.add(Calendar.DAY_OF_MONTH, 1 - days);
		((TextView) activity.findViewById(R.id.txtBeginDate)).setText(sdf.format(cal.getTime()));
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {
	}
}
