/*
 * Both public readers pass an opened stream to readAll, which copies it fully into memory and
 * closes it; they differ only in their source and in what a failure returns.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取assets文件和raw资源中的HTML提示文字
 */
public final class AssetReader {
    private AssetReader() {
    }

    /**
     * 读取assets中的文件，读取失败返回null。
     */
    public static byte[] readBytes(Context context, String assetPath) {
        try {
            // A missing asset makes open throw IOException, so callers get null and must check for
            // it.
            return readAll(context.getAssets().open(assetPath));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 读取raw资源(UTF-8 HTML)，读取失败返回空字符串。
     */
    public static String getPromptHtml(Context context, int rawResId) {
        try {
            // An unknown resource id throws Resources.NotFoundException, which is not an
            // IOException, so it is not turned into an empty string.
            return new String(readAll(context.getResources().openRawResource(rawResId)), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            // Runs both on success and on a read error, so the stream is closed either way.
            in.close();
        }
    }
}
