/*
 * Mirrors each progress change onto the dotted bar given at construction: the value goes unchanged
 * to setSelectedIndex, so progress 3 selects index 3.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.widget.ProgressChangeListener;

/**
 * 进度变化回调
 */
final class ProgressBarListener implements ProgressChangeListener {

	final ReportIndexActivity activity;
	private final ProgDottedBarView progressBar;

	ProgressBarListener(ReportIndexActivity activity, ProgDottedBarView progressBar) {
		this.activity = activity;
		this.progressBar = progressBar;
	}

	@Override
	public final void onProgressChanged(int value) {
		progressBar.setSelectedIndex(value);
	}

}
