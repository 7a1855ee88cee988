package com.caldanor.core.util;

/**
 * String helpers.
 */
public class StringUtil {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0 || "null".contentEquals(text);
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * The text with the prefix in front, cut to at most maxLength characters.
     */
    public static String withPrefix(String text, String prefix, int maxLength) {
        String result = prefix + text;
        return result.length() > maxLength ? result.substring(0, maxLength) : result;
    }
}
