/*
 * onResult receives a mode such as NetworkPrompt.DATA_MODE; runTask takes a Runnable.
 */
package cn.com.callador.pocket_health.mobi.util;

/**
 * 网络检查等后台任务的回调接口
 */
public interface TaskCallback {
    void onResult(int mode);

    void runTask(Runnable task);
}
