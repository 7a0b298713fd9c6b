/*
 * Data holder for one drawn chart column: its pixel position, the averaged temperature, how many
 * records were averaged, and their record indexes as a comma-separated string. TempLineChartView
 * creates one per column in onDraw and reads them back in onTouch.
 */
package cn.com.callador.pocket_health.mobi.temp.widget;

final class TempLineChartPoint {
	private float x;
	private float y;
	private String index;
	private float value;
	private int valueCount;
	final TempLineChartView chart;

	private TempLineChartPoint(final TempLineChartView chart) {
		this.chart = chart;
	}

	/**
	 * The byte argument is ignored; this constructor only gives package access past the private
	 * one.
	 */
	TempLineChartPoint(final TempLineChartView chart, final byte unused) {
		this(chart);
	}

	public final float getX() {
		return this.x;
	}

	public final void setX(final float x) {
		this.x = x;
	}

	public final void setValueCount(final int valueCount) {
		this.valueCount = valueCount;
	}

	public final void setIndex(final String index) {
		this.index = index;
	}

	public final float getY() {
		return this.y;
	}

	public final void setY(final float y) {
		this.y = y;
	}

	public final String getIndex() {
		return this.index;
	}

	public final void setValue(final float value) {
		this.value = value;
	}

	public final float getValue() {
		return this.value;
	}

	public final int getValueCount() {
		return this.valueCount;
	}

}
