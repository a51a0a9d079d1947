/*
 * Null-safe emptiness check; whitespace counts as content.
 */
package com.dorvemex.pbscard.utils;

public class StringUtils {

    public static boolean isEmptyOrNull(String text) {
        return text == null || text.isEmpty();
    }
}
