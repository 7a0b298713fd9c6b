/*
 * Dialog callback: confirm makes the activity enter the selected user, and cancel does nothing, so
 * the dialog's choice alone decides whether to proceed.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class UserSelectLoadCallback implements DialogCallback {
    final UserSelectActivity activity;

    UserSelectLoadCallback(UserSelectActivity activity) {
        this.activity = activity;
    }

    public final void onConfirm() {
        UserSelectActivity.accessEnterSelectedUser(activity);
    }

    public final void onCancel() {
    }
}
