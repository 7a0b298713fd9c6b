/*
 * Decides whether the help-question audio clips can be played, either from files bundled in the
 * assets or from a downloaded set recorded in the help_audio preferences. A downloaded set counts
 * only if it was fetched from the URL that getHelpAudioBaseUrl now reports, so changing the
 * configured URL list makes an older download count as missing.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
import java.io.IOException;

public final class HelpAudioUtils {

    /**
     * 判断辅助提问语音是否可用
     */
    public static boolean isHelpAudioReady(Context context) {
        /*
		 * 测试文件列表中是否包含指定文件
		 */
        try {
            // Bundled assets come first: if result_12.ogg is in the audios asset folder, the
            // downloaded files are not checked.
            String files[] = context.getAssets().list("audios");
            for (int i = 0; i < files.length; i++) {
                if (files[i].equals("result_12.ogg"))
                    return true;
            }
        } catch (IOException e) {
            // A failed asset listing is only logged, and the download check still runs.
            e.printStackTrace();
        }

        SharedPreferences prefs = context.getSharedPreferences("help_audio",
                Context.MODE_PRIVATE);
        String audioDir = prefs.getString("audio_dir", "");
        if (audioDir.length() != 0) {
            String downloadUrl = prefs.getString("audio_download_url", "");
            if (getHelpAudioBaseUrl(context).equals(downloadUrl)) {
                String audioList = prefs.getString("audio_list", "");

                // audio_list is colon-separated and empty pieces are skipped, so "a.ogg::b.ogg"
                // checks two files and an empty list reports ready.
                String names[] = audioList.split(":");
                for (int i = 0; i < names.length; i++) {
                    if (names[i].length() > 0) {
                        if (!new File(audioDir + "/audios/" + names[i])
                                .exists()) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }

        return false;
    }

    public static String getHelpAudioBaseUrl(Context context) {
        String urls = context.getResources().getString(R.string.help_audios_url);
        // The resource holds comma-separated URLs and only the first one counts, e.g. "u1,u2"
        // gives "u1"; without a comma the whole string is returned.
        return urls.split(",")[0];
    }
}
