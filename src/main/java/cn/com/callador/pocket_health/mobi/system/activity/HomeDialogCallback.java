/*
 * Sends a dialog's confirm action to the restore activity's home-button handler; cancelling leaves
 * the activity unchanged.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

final class HomeDialogCallback implements DialogCallback {
	final DataRestoreStep2Activity activity;

	HomeDialogCallback(DataRestoreStep2Activity datarestorestep2activity) {
		this.activity = datarestorestep2activity;
	}

	@Override
    public final void onConfirm() {
		// Passes null as the view because the call comes from the dialog rather than a button
		// click.
		activity.btnHome_onClick(null);
	}

	@Override
    public final void onCancel() {
	}
}
