/*
 * Builds integer day keys from java.util.Date fields and formats a count of seconds, either as
 * clock text or as numbers followed by localized hour, minute and second labels, optionally
 * wrapping each number in <big> tags.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Date;

/**
 * 日期时间工具类
 */
public final class DateTimeUtil {

    /**
     * 生成日期key：年月日
     */
    public static int toDateKey(Date date) {
        // getMonth is zero-based and getYear counts from 1900; e.g. 5 March 2012 gives
        // 2012*1000000 + 2*100 + 5 = 2012000205.
        return (date.getYear() + 1900) * 1000000 + (date.getMonth()) * 100 + date.getDate();
    }

    /**
     * 日期key差
     */
    public static int diffDateKeys(Date date1, Date date2) {
        int key1 = toDateKey(date1);
        int key2 = toDateKey(date2);
        // The result is a plain difference of keys, so it equals a day count only within one
        // month; across months or years it jumps by hundreds or millions.
        return key1 - key2;
    }

    /**
     * 以文字形式，或 04:20:01 形式显示时长
     *
     * @param useColon 是否使用例如 4:10 或 4:00:34 的表示法
     */
    public static String formatDuration(Context context, long lSecond, boolean useColon,
                                        boolean highLight) {
        // Splits the seconds into parts; e.g. 3725 gives hour 1, minute 2 and second 5, shown as
        // "1:02:05" when useColon is set.
        long hour = (lSecond - (lSecond % 3600)) / 3600;
        long minute = lSecond % 3600;
        minute = (minute - (minute % 60)) / 60;
        long second = lSecond % 60;
        String durationText = "";

        if (hour > 0) {
            durationText += (highLight ? " <big>" : "");
            durationText += hour;
            durationText += (highLight ? "</big> " : "");
            durationText += (useColon ? ":" : context.getResources().getString(R.string.lbl_hours));
        }
        if (minute > 0 || useColon) {
            durationText += (highLight ? " <big>" : "");
            durationText += (useColon ? (minute < 10 ? "0" : "") : "");
            durationText += minute;
            durationText += (highLight ? "</big> " : "");
            durationText += (useColon ? ":" :
                    context.getResources().getString(R.string.lbl_minutes));
        }
        // Seconds are also shown when minute is 0, so an input of 0 yields "0" plus the seconds
        // label rather than an empty string.
        if ((second > 0 || minute == 0) || useColon) {// 当分钟数为0时，秒数就显示一下
            durationText += (highLight ? " <big>" : "");
            durationText += (useColon ? (second < 10 ? "0" : "") : "");
            durationText += second;
            durationText += (highLight ? "</big> " : "");
            durationText += useColon ? "" : context.getResources().getString(R.string.lbl_seconds);
        }
        return durationText;
    }
}
