package com.brivaza.bfsdk.adapters;

import java.util.Collection;

/**
 * Null entries are joined as empty strings, so "a", null, "b" with "|" gives "a||b".
 */
public final class StringUtils {
    private StringUtils() {}

    public static String join(Collection<?> items, String separator) {
        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                out.append(separator);
            }
            first = false;
            if (item != null) {
                out.append(item);
            }
        }
        return out.toString();
    }

    /**
     * Upper-cases the first character only: "siteIds" gives "SiteIds".
     */
    public static String capitalize(String s) {
        if (isEmpty(s)) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
