/*
 * Dialog callback that, on confirm, opens the first init-wizard step with the record's ptt and id
 * and the current bpInitFlag, then clears the activity's generating flag.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.os.Bundle;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class StartWizardListener implements DialogCallback {
	StartWizardListener(BPReportActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		// The flag is copied from this activity's intent, defaulting to false, so the wizard gets
		// the same value.
		boolean bpInitFlag = this.activity.getIntent().getBooleanExtra("bpInitFlag",
				false);
		Bundle bundle = new Bundle();
		bundle.putBoolean("bpInitFlag", bpInitFlag);
		// The record's getPtt() value is passed under the key "ptt".
		bundle.putFloat("ptt", this.activity.bpRecord.getPtt());
		bundle.putLong("record_id", this.activity.bpRecord.getId());
		this.activity.navigate(BPInitWizardStep1Activity.class, bundle, 2);
		this.activity.generating = false;
	}

	@Override
	public final void onCancel() {
	}
	
	final BPReportActivity activity;
}
