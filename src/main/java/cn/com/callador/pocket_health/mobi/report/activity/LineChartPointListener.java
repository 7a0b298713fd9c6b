/*
 * When the chart reports a selected record, builds an HTML caption from a string template, shows
 * it in txtSelectedPoint, stores the record on the activity and calls fadeIn on its fade
 * controller.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.text.Html;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.report.widget.RecordListener;
import cn.com.callador.pocket_health.mobi.report.widget.ReportRecord;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 当前图表上选中的监测记录
 */
final class LineChartPointListener implements RecordListener {

	final BPReportLineChartActivity activity;

	LineChartPointListener(BPReportLineChartActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onRecordSelected(ReportRecord record) {
		String format = activity.getResources().getString(R.string.bp_ext_report_point_remark);
		// Modes "point" and "record" use the second template; any other mode keeps the first.
		if (activity.mode.equals("point") || activity.mode.equals("record")) format = activity.getResources().getString(R.string.bp_ext_report_point_remark2);
		String checkDate = "<font color=#0171c8>" + activity.chartView.formatLabel(record, true) + "</font>";
		String value1 = "<font color=#0171c8>" + Math.round(record.getOxygen()) + "</font>";
		String value2 = "<font color=#0171c8>" + Math.round(record.getHeartRate()) + "</font>";
		String value3 = "<font color=#0171c8>" + record.getRemarkLevel() + "</font>";
		// Placeholders are filled by plain text replacement: SBP gets the rounded oxygen value,
		// DBP the rounded heart rate and COUNT the remark level, so an oxygen of 97.6 shows as 98,
		// each in the same colored font tag.
		format = format.replace("${CHECK_DATE}", checkDate);
		format = format.replace("${SBP}", value1);
		format = format.replace("${DBP}", value2);
		format = format.replace("${COUNT}", value3);
		TextView label = (TextView) activity.findViewById(R.id.txtSelectedPoint);
		label.setText(Html.fromHtml(format));
		activity.reportRecord = record;
		activity.fadeController.fadeIn();
	}

}
