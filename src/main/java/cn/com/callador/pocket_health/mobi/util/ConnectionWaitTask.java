/*
 * Blocks its thread while polling: 15000 ms in 500 ms steps gives at most 30 connectivity checks
 * before it gives up.
 */
package cn.com.callador.pocket_health.mobi.util;

/**
 * 打开移动数据后等待网络连通：连通则发送消息1，超时仍未连通则发送消息2(显示手动设置说明页)。
 * 提示框被关闭后不再等待。
 */
final class ConnectionWaitTask implements Runnable {
    // 最长等待时间(毫秒)和检查间隔
    private static final long WAIT_MILLIS = 15000;
    private static final long INTERVAL_MILLIS = 500;

    final NetworkPrompt owner;

    ConnectionWaitTask(NetworkPrompt owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        for (long waited = 0; waited < WAIT_MILLIS; waited += INTERVAL_MILLIS) {
            if (owner.promptDialog == null) {
                return;
            }
            if (ConnectivityReceiver.isConnected(owner.context)) {
                owner.handler.sendEmptyMessage(1);
                return;
            }
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt ends the wait quietly, and neither message is sent.
                return;
            }
        }
        // Checked again because the dialog may have been closed during the last sleep; in that
        // case no message 2 is sent.
        if (owner.promptDialog != null) {
            owner.handler.sendEmptyMessage(2);
        }
    }
}
