/*
 * Callback contract with one method that is handed a GridCell.
 */
package cn.com.callador.pocket_health.mobi.report.widget;

public interface GridCellListener {
	public abstract void onCellUpdated(GridCell cell);
}
