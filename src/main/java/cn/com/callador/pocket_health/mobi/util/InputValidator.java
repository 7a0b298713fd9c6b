/*
 * Static helpers for numeric text input and byte-count labels; neither keeps any state.
 */
package cn.com.callador.pocket_health.mobi.util;

/**
 * 输入检查和文件大小显示
 */
public final class InputValidator {
    private InputValidator() {
    }

    /**
     * 文字是否为数字且在[min, max]之间；边界为-1表示不限。
     */
    public static boolean isNumberInRange(String text, float min, float max) {
        float value;
        try {
            // Whitespace around the number is trimmed, so " 12.5 " parses, while "abc" throws and
            // gives false.
            value = Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        // parseFloat accepts the texts NaN and Infinity, and both are refused here.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return false;
        }
        if (min != -1 && value < min) {
            return false;
        }
        return max == -1 || value <= max;
    }

    /**
     * 字节数显示为B、KB或MB，如1536显示为1.5KB。
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            // Rounds to one decimal through tenths: 1048575 gives 10239.99 tenths, which rounds to
            // 10240, so 1024.0 reaches floatToString with a KB suffix.
            return ChartUtils.floatToString(Math.round(size * 10f / 1024) / 10f) + "KB";
        }
        return ChartUtils.floatToString(Math.round(size * 10f / (1024 * 1024)) / 10f) + "MB";
    }
}
