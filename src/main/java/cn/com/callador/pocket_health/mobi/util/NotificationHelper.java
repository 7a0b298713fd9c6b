/*
 * Posts a status-bar notification that opens the given intent when tapped. The short overload
 * fills in DEFAULT_SOUND, and cancelNotification clears everything this app has posted.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 状态栏通知：同一id的通知会被新内容替换。
 */
public final class NotificationHelper {
    /**
     * One fixed channel id, so every notification sent from here shares a single channel and its
     * settings.
     */
    private static final String CHANNEL_ID = "pocket_health";

    private NotificationHelper() {
    }

    /**
     * 带声音提醒的通知
     */
    public static void showNotification(Context context, String title, String text, Intent intent, int id) {
        showNotification(context, title, text, intent, id, Notification.DEFAULT_SOUND);
    }

    /**
     * @param defaults Notification.DEFAULT_*的组合，0为无声
     */
    public static void showNotification(Context context, String title, String text, Intent intent, int id,
            int defaults) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels are required from API 26. Creating a channel again with an existing id is
            // allowed, so this runs on every call.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The notification id doubles as the request code, so each id keeps its own PendingIntent;
        // FLAG_UPDATE_CURRENT puts the newest intent extras in for the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notification once it is tapped.
        builder.setSmallIcon(R.drawable.icon).setTicker(text).setContentTitle(title).setContentText(text)
                .setContentIntent(pendingIntent).setAutoCancel(true).setDefaults(defaults)
                .setWhen(System.currentTimeMillis());
        manager.notify(id, builder.build());
    }

    /**
     * 清除本应用的通知
     */
    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification of this app, whatever id it was posted with.
        manager.cancelAll();
    }
}
