package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;
import android.view.Gravity;

/**
 * 任务线程中弹出文字 类
 */
final class ToastResTask implements Runnable {
    /**
     * Text message to display
     */
    private final int resId;
    /**
     * Indicate how long the toast should be displayed.
     * This can be either {@link Toast#LENGTH_LONG} or {@link Toast#LENGTH_SHORT}
     */
    private final int duration;
    private final Context context;
    /**
     * How the toast should be displayed
     */
    private final int gravity;
    private final int xOffset;
    private final int yOffset;

    /**
     * @param resId    文字资源id
     * @param duration 弹出框显示时长，如 Toast.LENGTH_SHORT
     * @param context  调用环境
     */
    ToastResTask(int resId, int duration, Context context) {
        this.resId = resId;
        this.duration = duration;
        this.context = context;
        this.gravity = Gravity.CENTER;
        this.xOffset = 0;
        this.yOffset = 0;
    }

    @Override
    public final void run() {
        // Only posts; the string resource is resolved on the main thread when the toast is shown.
        ToastUtil.mainHandler.post(new ToastResRunnable(this, resId, duration, context, gravity, xOffset, yOffset));
    }
}
