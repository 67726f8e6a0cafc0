// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/** String helpers of the builder. */
public final class StringUtil {
    private StringUtil() {
    }

    /** Joins the values as 'a', 'b', 'c'. */
    public static String joinSingleQuoted(Object[] values) {
        return Arrays.stream(values).map(v -> "'" + v + "'").collect(Collectors.joining(", "));
    }

    public static String joinSingleQuoted(java.util.Collection<?> values) {
        return joinSingleQuoted(values.toArray());
    }
}
