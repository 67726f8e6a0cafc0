// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.util;

import java.util.List;
import java.util.Set;

/** The newer name of {@link com.oracle.svm.util.StringUtil}, which joins the values. */
public class StringUtil {

    public static String joinSingleQuoted(Object[] arg0) {
        return com.oracle.svm.util.StringUtil.joinSingleQuoted(arg0);
    }

    public static Object joinSingleQuoted(Set<String> arg0) {
        return com.oracle.svm.util.StringUtil.joinSingleQuoted(arg0);
    }

    public static Object joinSingleQuoted(List<String> arg0) {
        return com.oracle.svm.util.StringUtil.joinSingleQuoted(arg0);
    }
}
