/*
 * Lets any thread show a toast. Each public method starts a short thread whose task posts a
 * runnable to mainHandler, and that runnable builds or reuses currentToast on the main thread
 * under toastLock. Because every call goes through its own thread, two quick calls may reach the
 * main thread in either order.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * Toast 功能类
 * Toast.makeText不能在子线程中调用，
 * 于是通过主线程的handler弹出toast,供工作线程使用
 */
public final class ToastUtil {

    /**
     * Bound to the main looper when the class loads, so posted runnables run on the UI thread.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    static Toast currentToast = null;
    static Object toastLock = new Object();

    /**
     * 在任务线程中,根据网络异常弹出toast文字
     */
    public static void showSyncErrorToast(Context context) {
        ToastUtil.showToastResWithDuration(context, R.string.clouds_sync_net_error, Toast.LENGTH_LONG);
    }

    /**
     * 在任务线程中,弹出toast文字
     */
    public static void showToastRes(Context context, int resId) {
        showToastResWithDuration(context, resId, Toast.LENGTH_LONG);
    }

    /**
     * 弹出toast文字，并设置显示时间
     */
    public static void showToastResWithDuration(Context context, int resId, int duration) {
        new Thread(new ToastResTask(resId, duration, context)).start();
    }

    /**
     * 任务线程中弹出文字，toast 单例重复使用
     */
    public static void showToastText(Context context, String text, int duration) {
        new Thread(new ToastTextTask(text, duration, context)).start();
    }

    /**
     * 任务线程中弹出文字，使用指定的对齐方式和纵向偏移
     */
    public static void showToastTextAt(Context context, String text, int duration, int gravity, int yOffset) {
        new Thread(new ToastTextOffsetTask(text, duration, context, gravity, yOffset)).start();
    }

    /** 获取SDK版本号 */
    static int getSdkVersion() {
        int version = 0;
        try {
            // Build.VERSION.SDK is a string; a non-numeric value leaves 0, which the runnables
            // treat as an old SDK and keep reusing the toast.
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return version;
    }

}
