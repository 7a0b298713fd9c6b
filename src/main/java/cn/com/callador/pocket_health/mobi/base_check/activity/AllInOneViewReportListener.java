/*
 * Dialog callback for AllInOneCheckActivity in which confirming does nothing and cancelling opens
 * the report through the activity's view-report handler, passing a null view.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class AllInOneViewReportListener implements DialogCallback {

	private final AllInOneCheckActivity activity;

	AllInOneViewReportListener(AllInOneCheckActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		// 不做任何处理
	}

	@Override
	public final void onCancel() {
		activity.btnViewReport_onClick(null);
	}
}
