/*
 * Plain value holder with a getter and a setter for each of its seven fields; no field is derived
 * from another.
 */
package cn.com.callador.pocket_health.mobi.temp.model;

/**
 * Holds one line-chart setting: id, chartType, chartSubType, min, max, degree and xUnit. Setters
 * store values unchecked, and nothing here keeps min <= max.
 */
public final class TempStats {
	private int id;
	/**
	 * Chart type and subtype are bare int codes; no allowed values are defined or checked in this
	 * class.
	 */
	private int chartType;
	private int chartSubType;
	/**
	 * Bounds and degree are floats, so they can hold fractional values, unlike the int id and type
	 * codes.
	 */
	private float minValue;
	private float maxValue;
	private float degree;
	/**
	 * The x-axis unit is an int code whose meaning is not defined in this class.
	 */
	private int xUnit;

	public final int getId() {
		return this.id;
	}

	public final void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final int getChartType() {
		return this.chartType;
	}

	public final void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	public final void setChartType(int chartType) {
		this.chartType = chartType;
	}

	public final int getChartSubType() {
		return this.chartSubType;
	}

	public final void setDegree(float degree) {
		this.degree = degree;
	}

	public final void setChartSubType(int chartSubType) {
		this.chartSubType = chartSubType;
	}

	public final float getMinValue() {
		return this.minValue;
	}

	public final void setXUnit(int xUnit) {
		this.xUnit = xUnit;
	}

	public final float getMaxValue() {
		return this.maxValue;
	}

	public final float getDegree() {
		return this.degree;
	}

	public final int getXUnit() {
		return this.xUnit;
	}
}
