/*
 * Turns tab selections in the trend report into chart changes on the activity. Choosing the last
 * tab title runs the custom-chart handler. A range whose start falls before the last chart-type
 * entry clears the date window, sets chartType and period, starts a delayed update and refreshes
 * the type list; any other range only moves the selection to end.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import cn.com.callador.pocket_health.mobi.bp.widget.SelectionListener;
import cn.com.callador.pocket_health.mobi.bp.widget.SimpleLineTabView;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class ChartTabListener implements SelectionListener {

    final BPTrendReportActivity activity;

    ChartTabListener(BPTrendReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(int index) {
        int selectIdx = ((SimpleLineTabView) activity.findViewById(R.id.vw_simple_line_tab)).getTabTitles().length - 1;
        if (index == selectIdx)
            activity.btnCustomChart_onClick(null);
    }

    @Override
    public void onRangeSelected(int start, int end) {

        String strs[] = activity.getResources().getStringArray(R.array.bp_trent_chart_type);

        if (start < strs.length - 1) {
            activity.beginDate = null;
            activity.endDate = null;
            // Only the integer before the first comma in the entry becomes chartType.
            int idx = strs[start].indexOf(',');
            activity.chartType = Integer.parseInt(strs[start].substring(0, idx));
            activity.period = 6;
            new DelayedMessageThread(activity, 4).start(); // 触发图表更新动作
            activity.refreshChartTypes();
        } else {
            ((SimpleLineTabView) activity.findViewById(R.id.vw_simple_line_tab)).setSelectedIndex(end);
        }
    }
}
