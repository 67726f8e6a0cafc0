// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.util;

import java.util.List;
import java.util.Set;

public class StringUtil {

    public static String joinSingleQuoted(Object[] arg0) {
        return null;
    }

    public static Object joinSingleQuoted(Set<String> arg0) {
        return null;
    }

    public static Object joinSingleQuoted(List<String> arg0) {
        return null;
    }
}
