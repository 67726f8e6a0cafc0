// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.util;

/** Messages of the builder to its user, on the standard error stream. */
public final class LogUtils {
    private LogUtils() {
    }

    public static void info(String message) {
        System.out.println("Info: " + message);
    }

    public static void info(String format, Object... args) {
        info(String.format(format, args));
    }

    public static void warning(String message) {
        System.err.println("Warning: " + message);
    }
}
