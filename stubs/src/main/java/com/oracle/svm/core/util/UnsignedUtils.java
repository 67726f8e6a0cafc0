// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.util;

import org.graalvm.word.UnsignedWord;

public class UnsignedUtils {

    public static UnsignedWord min(UnsignedWord x, UnsignedWord y) {
        return x.belowThan(y) ? x : y;
    }

    /** The largest unsigned word. */
    public static final UnsignedWord MAX_VALUE = jdk.graal.compiler.word.Word.unsigned(0xffffffffffffffffL);

    /** The smallest multiple of the unit that is at least the number. */
    public static UnsignedWord roundUp(UnsignedWord number, UnsignedWord unit) {
        return number.add(unit.subtract(1)).unsignedDivide(unit).multiply(unit);
    }

    /** The largest multiple of the unit that is at most the number. */
    public static UnsignedWord roundDown(UnsignedWord number, UnsignedWord unit) {
        return number.unsignedDivide(unit).multiply(unit);
    }

    public static int safeToInt(UnsignedWord value) {
        return Math.toIntExact(value.rawValue());
    }
}
