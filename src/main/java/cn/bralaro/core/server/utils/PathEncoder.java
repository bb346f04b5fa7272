/*
 * Percent-encodes a path for use in a URL while keeping its slash separators intact; the single
 * static method does all the work.
 */
package cn.bralaro.core.server.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public class PathEncoder {
    public static String encodePath(String path) {
        // Delimiters are returned as tokens so slashes and spaces are handled apart from
        // URLEncoder, which would turn them into %2F and +; for example "a b/c+d" becomes
        // "a%20b/c%2Bd".
        StringTokenizer stringTokenizer = new StringTokenizer(path, "/ ", true);
        String encoded = "";
        while (stringTokenizer.hasMoreTokens()) {
            String nextToken = stringTokenizer.nextToken();
            if (nextToken.equals("/")) {
                encoded = encoded + "/";
            } else if (nextToken.equals(" ")) {
                encoded = encoded + "%20";
            } else {
                try {
                    encoded = encoded + URLEncoder.encode(nextToken, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
            }
        }
        return encoded;
    }
}
