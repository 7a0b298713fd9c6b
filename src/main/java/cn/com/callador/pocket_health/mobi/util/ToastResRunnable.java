/*
 * Runs on the main thread after ToastResTask posts it, and shows a string resource as a toast at
 * the given gravity and offsets, reusing ToastUtil.currentToast when one is kept.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;
import android.widget.Toast;

/*
 * 显示 Toast 资源文字
 */
final class ToastResRunnable implements Runnable {
    /**
     * Text message to display
     */
    private final int resId;
    private final int duration;
    private final Context context;
    /**
     * How the toast should be displayed
     */
    private final int gravity;
    private final int xOffset;
    private final int yOffset;
    final private ToastResTask owner;

    ToastResRunnable(ToastResTask owner, int resId, int duration, Context context, int gravity, int xOffset, int yOffset) {
        this.owner = owner;
        this.resId = resId;
        this.duration = duration;
        this.context = context;
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    @Override
    public final void run() {
        // toastLock serializes access to currentToast; an existing toast is cancelled and
        // refilled, so the new text replaces it instead of queuing behind it.
        synchronized (ToastUtil.toastLock) {
            if (ToastUtil.currentToast != null) {
                ToastUtil.currentToast.cancel();
                ToastUtil.currentToast.setText(resId);
                ToastUtil.currentToast.setDuration(duration);
            } else
                ToastUtil.currentToast = Toast.makeText(context, this.resId, this.duration);

            ToastUtil.currentToast.setGravity(gravity, xOffset, yOffset);
            ToastUtil.currentToast.show();
            // Above SDK 10 the reference is dropped and each later call builds a new toast;
            // getSdkVersion returns 0 on a parse failure, which keeps reuse.
            if (ToastUtil.getSdkVersion() > 10)// 高版本不复用 toast
                ToastUtil.currentToast = null;
        }
    }
}
