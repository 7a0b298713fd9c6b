/*
 * Ties one plotted record to its pixel position; BpTrendChartView fills these while drawing, reads
 * x and y for hit testing and the selection ring, and matches records by id.
 */
package cn.com.callador.pocket_health.mobi.bp.widget;

import cn.com.callador.pocket_health.mobi.bp.model.Record;

/**
 * 表示血压监测记录的一个数据点，记录的时间、血压值等信息通过 <code>record<code>获取。
 * 
 * 数据点的坐标位置在<code>x<code>和<code>y<code>中记录。
 * 在完成重新计算图形后需要调用<code>BpTrendChartView.getPoints()</code>获取。
 *
 */
public final class ChartPoint {
	/**
	 * 该数据点对应的数据索引
	 */
	private int index;

    /**
     * 血压监测记录
     */
	private Record record;

	/**
	 * 记录相对于图表的横坐标
	 */
	private float x;
	/**
	 * 记录相对于图表的纵坐标
	 */
	private float y;

	public int getIndex() {
		return index;
	}

	public void setRecord(Record record) {
		this.record = record;
	}

	public void setX(float x) {
		this.x = x;
	}

	/**
	 * Set to the column number from the draw loop, which can differ from the record's list
	 * position when indexMap remaps columns.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	public float getX() {
		return x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getY() {
		return y;
	}

	public Record getRecord() {
		return record;
	}
}
