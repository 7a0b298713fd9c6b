/*
 * Dialog callback that, on confirm, posts a message with what 2 to the activity's handler,
 * carrying "method" 0 and "autoSelectAfterNew" true; cancel does nothing.
 */
package cn.com.callador.pocket_health.mobi.user.activity;

import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class UserSelectNewUserCallback implements DialogCallback {
    final UserSelectActivity activity;

    UserSelectNewUserCallback(UserSelectActivity activity) {
        this.activity = activity;
    }

    public final void onConfirm() {
    	// Message.obtain takes a message from Android's message pool instead of allocating a new
    	// one.
    	Message msg = Message.obtain();
        msg.what = 2;

        Bundle data = new Bundle();

        data.putInt("method", 0);
        data.putBoolean("autoSelectAfterNew", true);
        msg.setData(data);
        activity.handler.sendMessage(msg);
    }

    public final void onCancel() {
    }
}
