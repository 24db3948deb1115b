/*
 * Treats null, zero-length arrays of any element type, and empty CharSequences, Collections and
 * Maps as empty; any other object counts as non-empty.
 */
package com.dc.angry.utils.common;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public final class EmptyUtil {

    private EmptyUtil() {
    }

    public static boolean isEmpty(Object o) {
        if (o == null) return true;
        // Array.getLength also handles primitive arrays, so new int[0] counts as empty.
        if (o.getClass().isArray()) return Array.getLength(o) == 0;
        if (o instanceof CharSequence) return ((CharSequence) o).length() == 0;
        if (o instanceof Collection) return ((Collection<?>) o).isEmpty();
        if (o instanceof Map) return ((Map<?, ?>) o).isEmpty();
        return false;
    }
}
