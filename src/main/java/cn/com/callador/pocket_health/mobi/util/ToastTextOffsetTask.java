package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;

/**
 * 任务线程中弹出文字 类
 */
final class ToastTextOffsetTask implements Runnable {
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
    /**
     * How the toast should be displayed
     */
    private final int gravity;
    private final int xOffset;
    private final int yOffset;

    /**
     * Only the vertical offset is taken; xOffset is always 0.
     */
    ToastTextOffsetTask(String text, int duration, Context context, int gravity, int yOffset) {
        this.text = text;
        this.duration = duration;
        this.context = context;
        this.gravity = gravity;
        this.xOffset = 0;
        this.yOffset = yOffset;
    }

    @Override
    public final void run() {
        // Posts to the main thread, where ToastTextOffsetRunnable shows the text at the given
        // gravity and offsets.
        ToastUtil.mainHandler.post(new ToastTextOffsetRunnable(this, text, duration, context, gravity, xOffset, yOffset));
    }
}
