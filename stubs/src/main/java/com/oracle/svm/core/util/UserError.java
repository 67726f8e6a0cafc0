// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.util;

import jdk.graal.compiler.options.OptionKey;

/** Errors that the user of the builder made (bad options, bad input): they stop the build. */
public class UserError {
    protected UserError() {
    }

    /** The error that stops the build. */
    public static class UserException extends Error {
        private static final long serialVersionUID = 1L;

        public UserException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }

    /** Stops the build with the message; the return type lets callers write {@code throw abort(...)}. */
    public static UserException abort(String format, Object... args) {
        throw new UserException(format(format, args), null);
    }

    public static UserException abort(Throwable cause, String format, Object... args) {
        throw new UserException(format(format, args), cause);
    }

    public static void guarantee(boolean condition, String format, Object... args) {
        if (!condition) {
            throw abort(format, args);
        }
    }

    public static UserException invalidOptionValue(OptionKey<?> option, Object value, String reason) {
        return abort("Invalid value '%s' for option %s: %s", value, option, reason);
    }
}
