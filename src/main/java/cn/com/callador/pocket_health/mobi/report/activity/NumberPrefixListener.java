/*
 * Numbers grid rows as cells update: any cell in column 0 gets its one-based row number and a
 * period, so row 0 shows "1." and row 4 shows "5.".
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import cn.com.callador.pocket_health.mobi.report.widget.GridCell;
import cn.com.callador.pocket_health.mobi.report.widget.GridCellListener;

/**
 * 记录编号更新回调
 */
final class NumberPrefixListener implements GridCellListener {

	final BPReportGridActivity activity;

	NumberPrefixListener(BPReportGridActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCellUpdated(GridCell cell) {
		// 加序号
		if (cell.getCol() == 0) cell.setText(new StringBuilder(String.valueOf(cell.getRow() + 1)).append(".").toString());
	}

}
