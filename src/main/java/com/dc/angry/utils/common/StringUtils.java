/*
 * String helpers that return a result instead of throwing on bad input: formatting that falls back
 * to the raw pattern plus its arguments, and a check that text parses with fastjson to an object
 * or an array.
 */
package com.dc.angry.utils.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Locale;

public final class StringUtils {

    private StringUtils() {
    }

    public static String formatSafely(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            // For example, formatSafely("%d", "x") fails the %d conversion and yields "%d [x]".
            return format + " " + Arrays.toString(args);
        }
    }

    public static boolean isValidJson(String s) {
        if (s == null) {
            return false;
        }
        try {
            Object o = JSON.parse(s);
            // A bare scalar such as "1" parses but is rejected here.
            return o instanceof JSONObject || o instanceof JSONArray;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
