/*
 * Small string helpers: a test for null or empty, and a joiner.
 */
package ch.nth.simpleplist.util;

import java.util.List;

public class TextUtils {

    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static String concatStringsWithSeparator(List<String> strings, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String string : strings) {
            // Adds the separator only once the builder holds text, so [a, b] with "," gives "a,b",
            // but an empty first string means the second gets no separator.
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(string);
        }
        return builder.toString();
    }
}
