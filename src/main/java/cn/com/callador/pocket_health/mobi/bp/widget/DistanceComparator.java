package cn.com.callador.pocket_health.mobi.bp.widget;

import java.util.Comparator;

final class DistanceComparator implements Comparator {
	DistanceComparator(BpTrendChartView view, float originX) {
		super();
		chart = view;
		this.originX = originX;
	}

	/**
	 * Orders by horizontal distance only. Distances are compared exactly, including fractions
	 * of a pixel.
	 */
	public int compare(Object o1, Object o2) {
		ChartPoint point1 = (ChartPoint) o1;
		ChartPoint point2 = (ChartPoint) o2;
		float distance1 = Math.abs(point1.getX() - originX);
		float distance2 = Math.abs(point2.getX() - originX);
		return Float.compare(distance1, distance2);
	}

	final BpTrendChartView chart;
	private final float originX;
}
