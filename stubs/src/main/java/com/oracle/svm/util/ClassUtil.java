// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.util;

/** Class name helpers. */
public final class ClassUtil {
    private ClassUtil() {
    }

    /** The class name without its package; nested classes keep their outer class and '$'. */
    public static String getUnqualifiedName(Class<?> clazz) {
        String name = clazz.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
