/*
 * Global layout callback that, while the chart height is still 0, sizes the chart to its
 * HorizontalScrollView parent's height, refreshes the chart size and requests a redraw; a zero
 * parent height lets the next pass retry.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

/**
 * 报表布局回调
 */
final class LineChartLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final BPReportLineChartActivity activity;

	LineChartLayoutListener(BPReportLineChartActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onGlobalLayout() {
		if (activity.chartView.getChartHeight() == 0) {
			// 放到回调是为了取到滚动条正确的高度
			HorizontalScrollView vw = (HorizontalScrollView) activity.chartView.getParent();
			activity.chartView.setChartHeight(vw.getHeight());
			activity.refreshChartSize(); activity.chartView.postInvalidate();
		}
	}

}
