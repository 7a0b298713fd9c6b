/*
 * Holds the settings of one ReportChart axis: a label, a min and max value, a tick interval and a
 * tick spacing. Setters store values as given, with no check that min stays below max.
 */
package cn.com.callador.pocket_health.mobi.report.widget;

final class ChartAxis {
	final ReportChart chart;

	private ChartAxis(ReportChart chart) {
		this.chart = chart;
	}

	// Package-level entry point used by ReportChart.
	ChartAxis(ReportChart chart, byte unused) {
		// Delegates to the private constructor; the byte value is ignored and only changes the
		// signature.
		this(chart);
	}

	private String label;
	private float minValue;
	private float maxValue;
	private float tickInterval;
	private float tickSpacing;

	public final float getMinValue() {
		return minValue;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	public final float getMaxValue() {
		return maxValue;
	}

	public final void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	public final String getLabel() {
		return label;
	}

	public final void setTickInterval(float interval) {
		tickInterval = interval;
	}

	public final float getTickInterval() {
		return tickInterval;
	}

	public final void setTickSpacing(float spacing) {
		tickSpacing = spacing;
	}

	public final float getTickSpacing() {
		return this.tickSpacing;
	}

}
