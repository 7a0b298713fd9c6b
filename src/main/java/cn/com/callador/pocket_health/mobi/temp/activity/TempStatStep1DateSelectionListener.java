/*
 * Adds no behaviour of its own; the constructor only hands the TempStatStep1Activity to
 * DateSpinnerListener.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import cn.com.callador.pocket_health.mobi.report.activity.DateSpinnerListener;

/**
 * 统计时段选择，与报告的时段选择相同（同样的 selDate、txtBeginDate、txtEndDate）。
 */
final class TempStatStep1DateSelectionListener extends DateSpinnerListener {
	TempStatStep1DateSelectionListener(TempStatStep1Activity activity) {
		super(activity);
	}
}
