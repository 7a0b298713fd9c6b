/*
 * Runs on the main thread after ToastTextOffsetTask posts it, and shows literal text as a toast at
 * the given gravity with the x and y offsets passed in.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;
import android.widget.Toast;

/*
 * 主线程使用,显示 Toast 文本
 */
final class ToastTextOffsetRunnable implements Runnable {
    final private ToastTextOffsetTask owner;
    private final int duration;
    private final String text;
    private final Context context;
    /**
     * How the toast should be displayed
     */
    final private int gravity;
    final private int xOffset;
    final private int yOffset;

    ToastTextOffsetRunnable(ToastTextOffsetTask owner, String text, int duration, Context context, int gravity, int xPosition, int yPosition) {
        this.owner = owner;
        this.text = text;
        this.duration = duration;
        this.context = context;
        this.gravity = gravity;
        this.xOffset = xPosition;
        this.yOffset = yPosition;
    }

    @Override
    public final void run() {
        // Under toastLock, a kept toast is cancelled and refilled with the new text and duration;
        // otherwise a new one is made with this context.
        synchronized (ToastUtil.toastLock) {
            if (ToastUtil.currentToast != null) {
                ToastUtil.currentToast.cancel();
                ToastUtil.currentToast.setText(text);
                ToastUtil.currentToast.setDuration(duration);
            } else {
                ToastUtil.currentToast = Toast.makeText(context, this.text, this.duration);
            }
            ToastUtil.currentToast.setGravity(gravity, xOffset, yOffset);
            ToastUtil.currentToast.show();
            // Clearing the shared reference above SDK 10 makes the next call create a fresh toast
            // instead of reusing this one.
            if (ToastUtil.getSdkVersion() > 10)// 高版本不复用 toast
                ToastUtil.currentToast = null;
        }
    }

}
