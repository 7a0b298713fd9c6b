/*
 * On each layout pass once activity.chartReady is true, measures the trend chart frame, converts
 * its pixel height to density-independent units, gives that to the chart and then updates the
 * frame.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.view.ViewTreeObserver;

import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 布局回调
 */
final class PTTChartLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final BPReportPTTChartActivity activity;

	PTTChartLayoutListener(BPReportPTTChartActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onGlobalLayout() {
		if (activity.chartReady) {
			int viewHeight = activity.findViewById(R.id.vw_trend_chart_frame).getHeight();
			float density = activity.getResources().getDisplayMetrics().density;
			// For example 600 pixels at density 2.0 gives a chart height of 300.
			float chartHeight = viewHeight / density;
			activity.chartView.setChartHeight(chartHeight);
			BPReportPTTChartActivity.updateChartFrame(activity);
		}
	}

}
