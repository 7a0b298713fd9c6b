/*
 * Builds ACTION_SEND or ACTION_VIEW intents, wraps each one in a system chooser and starts it with
 * FLAG_ACTIVITY_NEW_TASK, so a Context that is not an activity can launch it. Both paths take the
 * MIME type from the file extension through getMimeType.
 */
package cn.com.callador.pocket_health.mobi.share.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 分享文字或导出的文件(系统的发送选择框)，以及用其它应用打开导出的文件。
 */
public final class ShareUtils {

    /**
     * filePath为null时分享文字text；否则分享该文件，text作为主题和选择框标题。
     */
    public static void share(Context context, String text, String filePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (filePath == null) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
        } else {
            intent.setType(getMimeType(filePath));
            intent.putExtra(Intent.EXTRA_SUBJECT, text);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        }
        // Shares of plain text get no chooser title.
        Intent chooser = Intent.createChooser(intent, filePath == null ? null : text);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * 用能查看该类型文件的应用打开文件，title为选择框标题。
     */
    public static void openFile(Context context, String title, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), getMimeType(filePath));
        Intent chooser = Intent.createChooser(intent, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static String getMimeType(String filePath) {
        // Lowercasing makes the match case-insensitive, so photo.JPG maps to image/jpeg.
        String name = filePath.toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".xls")) {
            return "application/vnd.ms-excel";
        }
        return "*/*";
    }
}
