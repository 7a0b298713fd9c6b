/*
 * A mutable holder for one plotted point. Its fields start at 0 or null, and the setters store
 * values without checks.
 */
package cn.com.callador.pocket_health.mobi.report.widget;

/**
 * 健康数据图表上的一个点：位置、所平均的记录序号（逗号分隔）、平均值和记录数
 */
final class ChartPoint {
	private float x;
	private float y;
	/**
	 * Joins record numbers with commas; for example, "3,4,7" is a point averaging three records.
	 */
	private String indices;
	private float value;
	/**
	 * Held as a float even though it counts records.
	 */
	private float valueCount;

	public final float getX() {
		return x;
	}

	public final void setX(float x) {
		this.x = x;
	}

	public final float getY() {
		return y;
	}

	public final void setY(float y) {
		this.y = y;
	}

	public final String getIndices() {
		return indices;
	}

	public final void setIndices(String indices) {
		this.indices = indices;
	}

	public final float getValue() {
		return value;
	}

	public final void setValue(float value) {
		this.value = value;
	}

	public final float getValueCount() {
		return valueCount;
	}

	public final void setValueCount(float valueCount) {
		this.valueCount = valueCount;
	}
}
