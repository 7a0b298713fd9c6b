/*
 * Reacts to any broadcast it receives by testing connectivity itself, so a disconnect broadcast
 * sends nothing. The static test is shared with ConnectionWaitTask's polling.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态变化广播接收器：网络连通后通知NetworkPrompt关闭提示并重新执行等待中的检查(消息1)。
 */
final class ConnectivityReceiver extends BroadcastReceiver {
    final NetworkPrompt owner;

    ConnectivityReceiver(NetworkPrompt owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (isConnected(context)) {
            owner.handler.sendEmptyMessage(1);
        }
    }

    // Wi-Fi或移动网络是否已连接
    static boolean isConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null for a network type the device lacks, hence the null checks;
        // either network being connected is enough.
        NetworkInfo mobNet = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (wifi != null && wifi.isConnected()) || (mobNet != null && mobNet.isConnected());
    }
}
