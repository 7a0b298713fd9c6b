/*
 * Dialog callback bound to a BaseCheckMonitor: confirming asks the monitor to open its report,
 * while cancelling leaves everything as it is.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class BaseCheckMonitorListener implements DialogCallback {

	private final BaseCheckMonitor monitor;

	@Override
	public final void onConfirm() {
		monitor.openReport();
	}

	@Override
	public final void onCancel() {
		// 不做任何操作
	}

	BaseCheckMonitorListener(BaseCheckMonitor monitor) {
		this.monitor = monitor;
	}
}
