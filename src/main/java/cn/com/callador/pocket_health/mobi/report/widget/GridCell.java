/*
 * Holds one grid cell's text, color and row and column, tied to its CommonGrid. GridAdapter reads
 * only text and color, and finds cells by row*100+column rather than by the stored row and col.
 */
package cn.com.callador.pocket_health.mobi.report.widget;

public final class GridCell {
	private String text;
	private int color;
	private int row;
	private int col;

	final CommonGrid grid;

	public GridCell(CommonGrid grid) {
		this.grid = grid;
	}

	public final int getRow() {
		return row;
	}

	public final void setRow(int row) {
		this.row = row;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final int getCol() {
		return col;
	}

	public final void setCol(int col) {
		this.col = col;
	}

	public final String getText() {
		return text;
	}

	public final void setColor(int color) {
		this.color = color;
	}

	public final int getColor() {
		return this.color;
	}

}
