/*
 * Refreshes its MessageViewActivity whenever a broadcast it is registered for arrives; the
 * activity registers it for its new-message action and unregisters it in prepareExit.
 */
package cn.com.callador.pocket_health.mobi.online_message.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 新消息到达时刷新 MessageViewActivity 的消息列表
 *
 */
final class NewMessageReceiver extends BroadcastReceiver {
    final MessageViewActivity activity;
    
    NewMessageReceiver(MessageViewActivity activity) {
        super();
        
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context arg0, Intent intent) {
        // Passing true makes MessageLoadTask query from the top and insert only ids above the
        // current first row.
        this.activity.loadMessages(true);
    }
    
}
