/*
 * Null-tolerant string helpers: notNull maps null to "", s2i parses an int or yields 0, and _l2l
 * reduces a locale tag to a short language code.
 */
package com.dc.angry.utils.common;

import java.util.Locale;

public final class ConvertUtils {

    private ConvertUtils() {
    }

    public static String notNull(String s) {
        return s == null ? "" : s;
    }

    public static int s2i(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // Null, "", "12a" and values beyond int range all throw NumberFormatException and end
            // up as 0.
            return 0;
        }
    }

    /**
     * "zh-Hant-TW" / "zh_HK" -> "zh_TW", other Chinese -> "zh_CN", "en-US" -> "en", "in" -> "id".
     */
    public static String _l2l(String language) {
        String l = notNull(language).replace('-', '_').toLowerCase(Locale.US);
        if (l.startsWith("zh")) {
            // The check runs on the lowercased text, so "zh_hant_tw" matches both hant and tw; any
            // zh tag without these marks, plain "zh" included, gives zh_CN.
            return l.contains("tw") || l.contains("hk") || l.contains("mo") || l.contains("hant") ? "zh_TW" : "zh_CN";
        }
        int end = l.indexOf('_');
        String code = end < 0 ? l : l.substring(0, end);
        // For example, "pt_BR" becomes "pt_br" and is cut at the underscore to "pt", while "in_ID"
        // is cut to "in" and then mapped to "id".
        return "in".equals(code) ? "id" : code;
    }
}
