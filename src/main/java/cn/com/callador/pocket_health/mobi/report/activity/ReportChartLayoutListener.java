/*
 * On layout passes while the chart height is still 0, sets it from the HorizontalScrollView
 * parent's height, then calls recycleBitmap on the chart and updateChartLayout on the activity; a
 * non-zero height stops later passes repeating this.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

/**
 * 布局回调
 */
final class ReportChartLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final ReportChartActivity activity;

	ReportChartLayoutListener(ReportChartActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onGlobalLayout() {
		if (activity.chart.getChartHeight() == 0) {
			// 放到回调是为了取到滚动条正确的高度
			HorizontalScrollView vw = (HorizontalScrollView) activity.chart.getParent();
			activity.chart.setChartHeight(vw.getHeight());
			activity.chart.recycleBitmap(); activity.updateChartLayout();
		}
	}

}
