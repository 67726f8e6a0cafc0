// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.log;

/** The image's log: here, the standard error of the process. */
public class Log {
    private static final Log LOG = new Log();

    public static Log log() {
        return LOG;
    }

    public void newline() {
        System.err.println();
    }

    public Log string(String value) {
        System.err.print(value);
        return this;
    }

    /** The number in the radix; signed unless asked for unsigned. */
    public Log number(long value, int radix, boolean signed) {
        System.err.print(signed ? Long.toString(value, radix) : Long.toUnsignedString(value, radix));
        return this;
    }

    private int indentation;

    /** Moves the indentation in or out by one step and starts a new line at it. */
    public Log indent(boolean in) {
        indentation = Math.max(0, indentation + (in ? 2 : -2));
        System.err.println();
        System.err.print(" ".repeat(indentation));
        return this;
    }

    public Log hex(long value) {
        System.err.print("0x" + Long.toHexString(value));
        return this;
    }
}
