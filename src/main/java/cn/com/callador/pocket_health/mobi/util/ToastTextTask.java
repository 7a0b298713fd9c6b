package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;
import android.view.Gravity;

/**
 * 任务线程中弹出文字 类
 */
final class ToastTextTask implements Runnable {
    /**
     * Indicate how long the toast should be displayed.
     * This can be either {@link Toast#LENGTH_LONG} or {@link Toast#LENGTH_SHORT}
     */
    private final int duration;
    /**
     * Text message to display
     */
    private final String text;
    private final Context context;

    ToastTextTask(String text, int duration, Context context){
        this.text = text;
        this.duration = duration;
        this.context = context;
    }

    @Override
    public final void run() {
        // Always centred with zero offset. The context is held until the main thread runs the
        // toast.
        ToastUtil.mainHandler.post(new ToastTextRunnable(this, text, duration, context, Gravity.CENTER));
    }
}
