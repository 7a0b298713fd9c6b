package cn.com.callador.pocket_health.mobi.temp.activity;

import android.view.View;
import android.widget.AdapterView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 统计时段选择：report_date_conf 的值为天数 N（含今天的最近 N 天，结束日期为今天）；
 * 0 为自定义，保留已填的日期。
 */
final class TempStatStep1DateSelectionListener implements AdapterView.OnItemSelectedListener {
	final TempStatStep1Activity activity;

	TempStatStep1DateSelectionListener(TempStatStep1Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		int days = Integer.parseInt(activity.dateSpinner.getSelectedValue());
		if (days <= 0)
			return;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		activity.endDateView.setText(sdf.format(cal.getTime()));
		cal.add(Calendar.DAY_OF_MONTH, 1 - days);
		activity.beginDateView.setText(sdf.format(cal.getTime()));
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {
	}
}
