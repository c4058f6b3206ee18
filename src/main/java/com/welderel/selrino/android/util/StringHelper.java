package com.welderel.selrino.android.util;

/**
 * String helpers.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /**
     * @return true for null or ""
     */
    public static boolean isEmpty(String s) {
        // Whitespace-only text such as " " counts as not empty.
        return s == null || s.length() == 0;
    }
}
