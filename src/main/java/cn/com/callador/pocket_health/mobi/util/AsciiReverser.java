/*
 * Mirrors each printable ASCII character in 32 to 126 and leaves other characters unchanged; null
 * input yields an empty string.
 */
package cn.com.callador.pocket_health.mobi.util;

/**
 * 字符翻转 工具类
 */
public final class AsciiReverser {

    /**
     * 把字串中的可打印字符(32-126)做镜像翻转
     */
    public static String reverseAsciiChars(String s) {
        String result = "";
        for (int i = 0; s != null && i < s.length(); i++) {
            int ch = s.charAt(i);
            if (ch >= 32 && ch <= 126) {//32-126;1-31的是打印控制字符,127是DEL
                // Maps ch to 158 - ch, e.g. 'A' (65) becomes ']' (93); applying the method twice
                // restores the text.
                ch = (32 + 126) - ch;
            }
            result += (char) ch;
        }
        return result;
    }
}
