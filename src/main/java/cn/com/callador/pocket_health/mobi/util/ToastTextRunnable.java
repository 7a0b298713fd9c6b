/*
 * Main-thread half of ToastTextTask: shows literal text as a toast at the given gravity with zero
 * offsets, sharing ToastUtil.currentToast with the other toast runnables.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;
import android.widget.Toast;

/*
 * 主线程使用,显示 Toast 文本
 */
final class ToastTextRunnable implements Runnable {
    final private ToastTextTask owner;
    private final int duration;
    private final String text;
    private final Context context;
    /**
     * How the toast should be displayed
     */
    final private int gravity;

    ToastTextRunnable(ToastTextTask owner, String text, int duration, Context context, int gravity){
        this.owner = owner;
        this.text = text;
        this.duration = duration;
        this.context = context;
        this.gravity = gravity;
    }

    @Override
    public final void run() {
        // The lock and the cancel-then-refill step keep one visible toast across all toast
        // runnables, so a new message replaces the old one.
        synchronized (ToastUtil.toastLock) {
            if (ToastUtil.currentToast != null) {
                ToastUtil.currentToast.cancel();
                ToastUtil.currentToast.setText(text);
                ToastUtil.currentToast.setDuration(duration);
            } else {
                ToastUtil.currentToast = Toast.makeText(context, this.text, this.duration);
            }
            ToastUtil.currentToast.setGravity(gravity, 0, 0);
            ToastUtil.currentToast.show();
            // Above SDK 10 the toast is not kept, so the next message starts again from
            // Toast.makeText.
            if (ToastUtil.getSdkVersion() > 10)// 高版本不复用 toast
                ToastUtil.currentToast = null;
        }
    }
}
