// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.option;

import java.util.ArrayList;
import java.util.List;

/** Helpers on option values. */
public final class OptionUtils {
    private OptionUtils() {
    }

    /** Each value split at the delimiter, the non-empty parts in order. */
    public static List<String> flatten(String delimiter, List<String> values) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            for (String part : value.split(java.util.regex.Pattern.quote(delimiter))) {
                if (!part.isEmpty()) {
                    result.add(part);
                }
            }
        }
        return result;
    }

    /** As above for an array value; a value not set gives no parts. */
    public static List<String> flatten(String delimiter, String[] values) {
        return values == null ? new ArrayList<>() : flatten(delimiter, java.util.Arrays.asList(values));
    }

    public static List<String> flatten(String delimiter, LocatableMultiOptionValue.Strings values) {
        return flatten(delimiter, values.values());
    }
}
