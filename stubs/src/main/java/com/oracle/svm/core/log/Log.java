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

    public Log hex(org.graalvm.word.WordBase value) {
        return hex(value.rawValue());
    }

    /** The word in hex, padded with zeros to its full width. */
    public Log zhex(org.graalvm.word.WordBase value) {
        System.err.print(String.format("0x%016x", value.rawValue()));
        return this;
    }

    public Log unsigned(org.graalvm.word.WordBase value) {
        return number(value.rawValue(), 10, false);
    }

    public Log unsigned(long value) {
        return number(value, 10, false);
    }

    public Log signed(long value) {
        return number(value, 10, true);
    }

    public Log bool(boolean value) {
        return string(value ? "true" : "false");
    }

    /** The number at least fill characters wide, aligned right (align 1) or left (align 2). */
    public Log unsigned(long value, int fill, int align) {
        return string(Long.toUnsignedString(value), fill, align);
    }

    public Log unsigned(org.graalvm.word.WordBase value, int fill, int align) {
        return unsigned(value.rawValue(), fill, align);
    }

    /** The text at least fill characters wide, aligned right (align 1) or left (align 2). */
    public Log string(String value, int fill, int align) {
        String pad = " ".repeat(Math.max(0, fill - value.length()));
        return string(align == 1 ? pad + value : value + pad);
    }

    /** Moves the indentation in or out by one step without starting a new line. */
    public Log redent(boolean in) {
        indentation = Math.max(0, indentation + (in ? 2 : -2));
        return this;
    }
}
