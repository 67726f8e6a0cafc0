// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.util;

import jdk.graal.compiler.nodes.java.AccessMonitorNode;
import jdk.graal.compiler.nodes.virtual.VirtualObjectNode;

/** Fatal errors of the builder: a broken assumption, or a state that must never be reached. */
public class VMError {
    protected VMError() {
    }

    /** The error the methods below throw (their callers may write {@code throw} before the call). */
    public static final class HostedError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        HostedError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static void guarantee(boolean condition) {
        if (!condition) {
            throw new HostedError("guarantee failed", null);
        }
    }

    public static void guarantee(boolean condition, String format, Object... args) {
        if (!condition) {
            throw new HostedError(String.format(format, args), null);
        }
    }

    public static HostedError shouldNotReachHere() {
        throw new HostedError("should not reach here", null);
    }

    public static HostedError unimplemented() {
        throw new HostedError("unimplemented", null);
    }

    public static HostedError unimplemented(String message) {
        throw new HostedError("unimplemented: " + message, null);
    }

    public static HostedError shouldNotReachHere(String message) {
        throw new HostedError("should not reach here: " + message, null);
    }

    public static HostedError shouldNotReachHere(String message, Throwable cause) {
        throw new HostedError("should not reach here: " + message, cause);
    }

    public static HostedError shouldNotReachHere(String format, Object... args) {
        throw new HostedError("should not reach here: " + String.format(format, args), null);
    }

    public static HostedError shouldNotReachHere(Throwable cause) {
        throw new HostedError("should not reach here", cause);
    }

    public static RuntimeException shouldNotReachHereUnexpectedInput(VirtualObjectNode arg0) {
        throw new HostedError("should not reach here: unexpected input " + arg0, null);
    }

    public static RuntimeException unsupportedFeature(String arg0) {
        throw new HostedError("unsupported feature: " + arg0, null);
    }

    public static RuntimeException shouldNotReachHereUnexpectedInput(AccessMonitorNode arg0) {
        throw new HostedError("should not reach here: unexpected input " + arg0, null);
    }

    /** For code that a built image never reaches; the builder checks this for its run-time code. */
    public static HostedError shouldNotReachHereAtRuntime() {
        throw new HostedError("should not reach here at run time", null);
    }
}
