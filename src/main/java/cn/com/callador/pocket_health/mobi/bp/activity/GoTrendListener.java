/*
 * Dialog callback that, on confirm, clears the BP record held in the shared check report and opens
 * the trend screen with bpInitFlag set to true.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class GoTrendListener implements DialogCallback {
	GoTrendListener(BPReportActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		// The record is cleared before navigating, so the shared report holds no BP record by the
		// time the trend screen opens.
		CheckDataHolder.getInstance().getReport().setBpRecord((Record) null);
		Bundle bundle = new Bundle();
		bundle.putBoolean("bpInitFlag", true);
		this.activity.navigate(BPTrendActivity.class, bundle, true);
	}

	@Override
	public final void onCancel() {
	}
	
	final BPReportActivity activity;
}
