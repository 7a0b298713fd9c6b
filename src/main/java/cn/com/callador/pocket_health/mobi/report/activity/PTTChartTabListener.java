/*
 * Reacts to the line tab view: picking the second-to-last tab opens the custom chart, and a range
 * pick either switches to a preset chart type or reselects a tab.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import cn.com.callador.pocket_health.mobi.bp.activity.DelayedMessageThread;
import cn.com.callador.pocket_health.mobi.bp.widget.SelectionListener;
import cn.com.callador.pocket_health.mobi.bp.widget.SimpleLineTabView;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 选项卡点击回调
 */
final class PTTChartTabListener implements SelectionListener {

	final BPReportPTTChartActivity activity;

	PTTChartTabListener(BPReportPTTChartActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(int which) {
		// 跳转到自定义页面
		SimpleLineTabView line = (SimpleLineTabView) activity.findViewById(R.id.vw_simple_line_tab);
		// With five titles this is 3, and index 3 is the second-to-last tab.
		int length = line.getTabTitles().length - 2;
		if (which == length) activity.btnCustomChart_onClick(null);
	}

	@Override
	public final void onRangeSelected(int start, int end) {
		String[] types1 = activity.getResources().getStringArray(R.array.bp_trent_chart_type2);
		// Every entry but the last in the type array is a preset; a start at or past the last
		// index only moves the selection to end.
		if (start < types1.length - 1) {
			activity.beginDate = null;
			activity.endDate = null;
			String value = types1[start];
			// Each preset must start with a number and a comma, so "2,..." gives chart type 2;
			// without a comma indexOf returns -1 and substring throws.
			int index = value.indexOf(',');
			activity.chartType = Integer.parseInt(value.substring(0, index));
			activity.period = 6;
			// Dates are cleared and type and period set before the delayed message thread starts,
			// so its message sees the new values.
			new DelayedMessageThread(activity, 4).start();
			activity.refreshChartTypes();
		} else {
			SimpleLineTabView line = (SimpleLineTabView) activity.findViewById(R.id.vw_simple_line_tab);
			line.setSelectedIndex(end);
		}
	}

}
