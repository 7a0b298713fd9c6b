/*
 * The dialog callback for the error message shown by showErrorPromptWithHandler. Confirming puts
 * the owner's current task back in the queue and repeats checkNetwork with the saved context,
 * callback and message. Cancelling sends errorCode as an empty message to the supplied handler.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.os.Handler;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class PromptCallback implements DialogCallback {
    @Override
    public final void onConfirm() {
        owner.addPendingTask(owner.getCurrentTask());
        owner.checkNetwork(owner.context, owner.callback, owner.errorCode);
    }

    @Override
    public final void onCancel() {
        if (handler != null) {
            // When there is no handler, as with showErrorPrompt, cancelling has no effect.
            handler.sendEmptyMessage(errorCode);
        }
    }

    PromptCallback(NetworkPrompt owner, Handler handler, int errorCode) {
        this.owner = owner;
        this.errorCode = errorCode;
        this.handler = handler;


    }

    private final int errorCode;
    private final Handler handler;
    final NetworkPrompt owner;
}
