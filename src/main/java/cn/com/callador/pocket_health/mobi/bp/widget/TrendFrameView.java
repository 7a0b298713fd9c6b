/*
 * Lays out a Y axis view under a horizontally scrolling trend chart, and keeps both on the same
 * value range. setData takes the average, maximum and minimum PTT of the records and passes the
 * same values to the chart and the axis, so their scales agree. It also moves the scroller right
 * by the chart's left margin so the axis stays visible. scrollToCurrent uses the records stored by
 * setData, so setData must be called first.
 */
package cn.com.callador.pocket_health.mobi.bp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi.bp.model.Record;

import java.util.List;
import java.util.Map;

public class TrendFrameView extends FrameLayout {

	private YAxisView axisView;
	private BpTrendChartView chartView;
	private List<Record> records;

	public TrendFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);

		axisView = new YAxisView(context);
		addView(axisView);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		HorizontalScrollView scrollView = new HorizontalScrollView(context);
		linearLayout.addView(scrollView);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		chartView = new BpTrendChartView(context);
		scrollView.addView(chartView);
		addView(linearLayout);
		// Both views start on the same default range (average 0.32, max 0.36, min 0.30) until data
		// arrives.
		chartView.setRange(0.32f, 0.36f, 0.3f);
		axisView.setRange(0.32f, 0.36f, 0.3f);
		updateChartMargin();
	}

	private void updateChartMargin() {
		// The chart's parent is the HorizontalScrollView, and its left margin is set to the
		// chart's left margin. setZoom changes that margin, but the scroller only moves when this
		// method runs, which happens in the constructor and in setData.
		View frame = (View) chartView.getParent();
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.setMargins((int) chartView.getLeftMargin(), 0, 0, 0);
		frame.setLayoutParams(params);
	}

	/**
	 * 图表和纵轴取同样的高度（dp）。
	 */
	public final void setChartHeight(final float height) {
		chartView.setChartHeight(height);
		axisView.setChartHeight(height);
	}

	public final YAxisView getAxisView() {
		return axisView;
	}

	public final void setZoom(final float zoom) {
		chartView.setLeftMargin(zoom);
		axisView.setLeftMargin(zoom);
	}

	public final void setData(final List<Record> records, Map chartData) {
		// Old cached bitmaps are released before new data so neither view shows a stale frame.
		chartView.recycleBitmap();
		axisView.recycleBitmap();
		chartView.setData(records, chartData);
		float sum = 0.0f;
		float count = 0.0f;
		// These are starting values for the scan. An empty list takes the default range below.
		float maxValue = -1.0f;
		float minValue = 65536.0f;
		for (Record r : records) {
			sum += r.getPtt();
			count++;
			maxValue = Math.max(maxValue, r.getPtt());
			minValue = Math.min(minValue, r.getPtt());
		}
		// If the list is empty or every BMI is 0, the default range is used instead.
		if (count == 0.0F || (maxValue == 0.0F && minValue == 0.0F)) {
			chartView.setRange(0.32F, 0.36F, 0.3F);
			axisView.setRange(0.32F, 0.36F, 0.3F);
		} else {
			// For PTT values 0.30 and 0.34, the average is 0.32, with max 0.34 and min 0.30, and
			// this range is given to both views.
			chartView.setRange(sum / (count == 0.0F ? 1.0F : count), maxValue, minValue);
			axisView.setRange(sum / (count == 0.0F ? 1.0F : count), maxValue, minValue);
		}
		chartView.postInvalidate();
		axisView.postInvalidate();
		updateChartMargin();
		chartView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.records = records;
	}

	public final BpTrendChartView getChartView() {
		return chartView;
	}

	public final void scrollToCurrent() {
		if (chartView.getSelected() == null) {
			return;
		}

		for (int i = 0; i < records.size(); ++i) {
			if (records.get(i).getId() != chartView.getSelected().getRecord()
					.getId()) {
				continue;
			}

			// The record's x position is its index × column width, minus the current scroll
			// offset.
			final float bias = chartView.columnWidth(records.size());
			final HorizontalScrollView hs = ((HorizontalScrollView) chartView
					.getParent());
			final float locX = i * bias - hs.getScrollX();
			// Only scroll when the selected column is out of the visible area
			if (locX < chartView.getLeftMargin() + 20.0f
					|| locX > getResources().getDisplayMetrics().widthPixels * 0.85) {
				hs.scrollTo((int) (i * bias - getResources().getDisplayMetrics().widthPixels / 2), 0);
			}
			return;
		}
	}
}
