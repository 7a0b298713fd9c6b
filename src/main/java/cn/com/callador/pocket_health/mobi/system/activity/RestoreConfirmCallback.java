/*
 * Dialog callback that on confirm passes its stored fileName, together with the activity, to the
 * static DataRestoreStep2Activity.restoreData; cancel does nothing.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

final class RestoreConfirmCallback implements DialogCallback {
	final DataRestoreStep2Activity activity;
	private final String fileName;

	RestoreConfirmCallback(DataRestoreStep2Activity datarestorestep2activity,
			String fileName) {
		this.activity = datarestorestep2activity;
		this.fileName = fileName;
	}

	@Override
    public final void onConfirm() {
		DataRestoreStep2Activity.restoreData(activity, fileName);
	}

	@Override
    public final void onCancel() {
	}
}
