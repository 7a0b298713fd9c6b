/*
 * Speaks a decimal number as a sequence of audio clips: the integer part as digits with ten,
 * hundred and thousand units, then "dot" and each decimal digit. The clip names are collected in a
 * list. Each is then broadcast, in list order, to the app's AddMusicQueue action, with the same
 * path as fileName and groupId.
 */
package cn.com.callador.pocket_health.mobi.sports.plan;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class NumberAnnouncer {
    public static void announceNumber(Context context, String number) {
        // A whole value such as "12.0" is spoken as "12", with no decimal part.
        if (number.endsWith(".0")) {
            number = number.substring(0, number.length() - 2);
        }
        int dotIndex = number.indexOf('.');
        char[] integerChars;
        char[] decimalChars;
        if (dotIndex == -1) {
            integerChars = number.toCharArray();
            decimalChars = null;
        } else {
            integerChars = number.substring(0, dotIndex).toCharArray();
            decimalChars = number.substring(dotIndex + 1).toCharArray();
        }

        String[] digitAudios = new String[10];

        digitAudios[0] = "audio_0";
        digitAudios[1] = "audio_1";
        digitAudios[2] = "audio_2";
        digitAudios[3] = "audio_3";
        digitAudios[4] = "audio_4";
        digitAudios[5] = "audio_5";
        digitAudios[6] = "audio_6";
        digitAudios[7] = "audio_7";
        digitAudios[8] = "audio_8";
        digitAudios[9] = "audio_9";

        String[] unitAudios = new String[4];
        unitAudios[0] = "";
        unitAudios[1] = "audio_ten";
        unitAudios[2] = "audio_hundred";
        unitAudios[3] = "audio_thousand";

        List<String> audioNames = new ArrayList<String>();
        // For "105", '1' adds audio_1 and audio_hundred, '0' adds audio_0 with no unit, and '5'
        // adds audio_5, giving one hundred zero five. For "1000", the second and third zeros are
        // skipped and the trailing-zero rule leaves one thousand.
        for (int i = 0; i < integerChars.length; i++) {
            // consecutive zeros are spoken as a single zero
            if ((audioNames.size() <= 0)
                    || (integerChars[i] != '0')
                    || (!(audioNames.get(audioNames.size() - 1).equals("audio_0"))))
            {
                audioNames.add(digitAudios[(integerChars[i] - '0')]);
            }

            if (integerChars[i] != '0') {
                // The unit index is the digit's place from the right: 0 for ones, up to 3 for the
                // thousands digit of a four-digit part.
                String unit = unitAudios[integerChars.length - i - 1];
                if (unit.length() > 0) {
                    audioNames.add(unit);
                }
            }
        }

        // a leading "one ten" is spoken as "ten"
        if ((audioNames.size() > 2)
                && (audioNames.get(0).equals("audio_1"))
                && (audioNames.get(1).equals("audio_ten")))
        {
            // This needs more than two names, so "12" becomes ten two while "10" stays one ten.
            audioNames.remove(0);
        }
        // a trailing zero is not spoken
        if ((audioNames.size() > 1)
                && (audioNames.get(audioNames.size() - 1).equals("audio_0")))
        {
            // The size check keeps a lone "0" spoken.
            audioNames.remove(audioNames.size() - 1);
        }

        if ((decimalChars != null) && (decimalChars.length > 0)) {
            audioNames.add("audio_dot");
            // Decimal digits are spoken one by one without units, so "3.25" gives three dot two
            // five.
            for (int k = 0; k < decimalChars.length; k++) {
                audioNames.add(digitAudios[(decimalChars[k] - '0')]);
            }
        }

        for (String audioName : audioNames) {
            Intent intent = new Intent()
                    .setAction(new StringBuilder(String.valueOf(context
                            .getPackageName())).append(".AddMusicQueue")
                            .toString());
            intent.putExtra(
                    "fileName",
                    new StringBuilder("audios/").append(audioName)
                            .toString());
            intent.putExtra(
                    "groupId",
                    new StringBuilder("audios/").append(audioName)
                            .toString());
            context.sendBroadcast(intent);
        }
    }
}
