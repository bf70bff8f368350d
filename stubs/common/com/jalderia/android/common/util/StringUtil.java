// Stand-in for the string helpers of the maker's shared Android library com.jalderia.android.common,
// written from its callers in this app.
package com.jalderia.android.common.util;

/**
 * String helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
