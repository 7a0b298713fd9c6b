/*
 * Dialog callback that ignores both confirm and cancel; the activity reference it holds is never
 * read here.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

final class CustomDialogCallbackNoop implements DialogCallback {
    final CustomDialogActivity activity;

    CustomDialogCallbackNoop(CustomDialogActivity activity) {
        this.activity = activity;
    }

	@Override
    public final void onConfirm() {
	}

	@Override
    public final void onCancel() {
	}
}
