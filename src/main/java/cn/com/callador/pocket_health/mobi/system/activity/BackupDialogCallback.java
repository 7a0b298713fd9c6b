/*
 * Dialog callback for DataBackupActivity: confirming runs the activity's back-button handler, and
 * cancelling does nothing.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

final class BackupDialogCallback implements DialogCallback {
	final DataBackupActivity activity;

	BackupDialogCallback(DataBackupActivity databackupactivity) {
		this.activity = databackupactivity;
	}

	@Override
    public final void onConfirm() {
		activity.btnBack_onClick(null);
	}

	@Override
    public final void onCancel() {
	}
}
