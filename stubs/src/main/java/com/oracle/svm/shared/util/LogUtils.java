// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.util;

import java.nio.file.Path;

public class LogUtils {

    /** Prints the message as a warning for the user. */
    public static void warning(String arg0) {
        com.oracle.svm.util.LogUtils.warning(arg0);
    }

    /**
     * Returns null and prints nothing in this stub, where the builder's info methods print the
     * message.
     */
    public static Object info(String arg0, int arg1) {
        return null;
    }

    public static void info(String arg0, String arg1, int arg2, int arg3, float arg4, int arg5, float arg6, int arg7, float arg8) {
    }

    public static void info(String arg0) {
    }

    /** Prints the formatted message as information for the user. */
    public static void info(String format, Object... args) {
        System.out.println("Info: " + String.format(format, args));
    }

    public static void warning(String arg0, Path arg1, String arg2) {
        warning(String.format(arg0, arg1, arg2));
    }
}
