/*
 * Encodes a string by XOR with a random seed. It retries with new seeds until every resulting
 * character is printable ASCII, then stores both the seed and the result in the map.
 */
package cn.com.callador.pocket_health.mobi.user.util;

import java.util.Map;

public final class UserSeedEncoder {

    // XORs the value with a random seed until every character stays printable ASCII
    public static void putEncodedParam(Map map, String source, String keyName) {
        boolean finished = false;

        while (!finished) {
            // Seeds fall in 0 to 126, and 0 leaves the text unchanged. For example, seed 1 turns
            // "7" (55) into "6" (54).
            char seed = (char)((int)(65536D * Math.random()) % 127);
            StringBuffer sbResult = new StringBuffer();

            int i;
            for (i = 0; i < source.length(); i++) {
                char testChar = (char)(source.charAt(i) ^ seed);
                if ((testChar < ' ') || (testChar > '~'))
                    break;
                sbResult.append(testChar);
            }

            // An empty source passes on the first try and yields an empty result.
            if (i == source.length())
                finished = true;

            if (finished) {
                map.put("seed", (int) seed);
                map.put(keyName, sbResult.toString());
            }
        }
    }
}
